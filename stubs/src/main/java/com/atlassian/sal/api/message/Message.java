// Stand-in for SAL's translatable message: a key and its arguments.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface Message {

    String getKey();

    Serializable[] getArguments();
}
