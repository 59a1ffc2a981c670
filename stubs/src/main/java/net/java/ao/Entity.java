// Stand-in for the ActiveObjects entity base type.
package net.java.ao;

public interface Entity {

    int getID();

    void save();
}
