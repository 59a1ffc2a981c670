/*
 * Places text blocks side by side in one row, splitting the width they leave free into equal gaps
 * and centring each block vertically; block sizes and their total width come from the inherited
 * strategy's state.
 */
package net.sourceforge.plantuml.ugraphic;

import java.awt.geom.Point2D;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sourceforge.plantuml.awt.geom.Dimension2D;
import net.sourceforge.plantuml.graphic.StringBounder;
import net.sourceforge.plantuml.graphic.TextBlock;

public class PlacementStrategyX1X2 extends AbstractPlacementStrategy {
    public PlacementStrategyX1X2(StringBounder stringBounder) {
        super(stringBounder);
    }

    @Override
    public Map<TextBlock, Point2D> getPositions(double width, double height) {
        double usedWidth = this.getSumWidth();
        // Equal gaps before, between and after the blocks
        double space = (width - usedWidth) / (this.getDimensions().size() + 1);
        Map<TextBlock, Point2D> result = new LinkedHashMap<>();
        double x = space;

        for (Map.Entry<TextBlock, Dimension2D> entry : this.getDimensions().entrySet()) {
            double y = (height - entry.getValue().getHeight()) / 2.0D;
            result.put(entry.getKey(), new Point2D.Double(x, y));
            // With width 100 and blocks 20 and 30 wide, space is 50/3, so x is about 16.7 for the
            // first block and 53.3 for the second.
            x += entry.getValue().getWidth() + space;
        }

        return result;
    }
}
