/*
 * Turns JPen level events of one pen kind into pen samples for a sink while the pen lies inside a
 * rectangle, mapping each position into the device's native resolution. Leaving the rectangle
 * after a sample that is not pen up emits one copy of that sample at maximum pressure level.
 * Device, area and sink are used without null checks, so they must be set before events arrive.
 */
package de.melrobex.stpad;

import java.awt.Rectangle;

import de.melrobex.stpad.driver.PadSettings;
import de.melrobex.stpad.driver.PenSample;
import de.melrobex.stpad.driver.StrokeSink;
import jpen.PButton;
import jpen.PKind;
import jpen.PLevel;
import jpen.PLevelEvent;
import jpen.Pen;
import jpen.event.PenAdapter;

/**
 * The PenStrokeHandler class converts JPen level events inside the signature
 * area into pen samples and passes them to a sink.
 */

final class PenStrokeHandler extends PenAdapter {

    private PadSettings device;
    private final long startTime;
    private Rectangle area;
    private StrokeSink sink;
    private PKind.Type penKind;
    /**
     * Set back to null by setArea and after the closing sample, so at most one closing sample
     * follows each stay inside the area.
     */
    private PenSample lastStroke = null;

    PenStrokeHandler() {
        super();
        this.penKind = null;
        this.startTime = System.currentTimeMillis();
    }

    final void setArea(Rectangle rectangle) {
        area = rectangle;
        lastStroke = null;
    }

    final void setSink(StrokeSink sink) {
        this.sink = sink;
    }

    final void setDevice(PadSettings device) {
        this.device = device;
    }

    final void setPenKind(PKind.Type penKind) {
        this.penKind = penKind;
    }

    public final void penLevelEvent(PLevelEvent ev) {
        if (ev.pen.getKind().getType() != penKind) {
            return;
        }

        float x, y;
        x = ev.pen.getLevelValue(PLevel.Type.X);
        y = ev.pen.getLevelValue(PLevel.Type.Y);

        if (area.contains(x, y)) {
            int pressureLevel;

            Pen pen = ev.pen;
            if (pen.getKind().getType() == PKind.Type.STYLUS) {
                float pressure = pen.getLevelValue(PLevel.Type.PRESSURE);
                pressure = Math.min(1.0f, pressure);
                // Pressure is inverted: full pressure gives level 0 and none gives the maximum;
                // with a maximum of 1024, pressure 0.25 gives round(0.75 * 1024) = 768.
                pressureLevel = Math.round((1.0f - pressure) * device.getMaxPressureLevel());
            } else {
                // Other kinds have two levels: half the maximum while the left button is pressed,
                // the maximum otherwise.
                pressureLevel = pen.getButtonValue(PButton.Type.LEFT) ? device
                        .getMaxPressureLevel() / 2 : device.getMaxPressureLevel();
            }

            // do semantic mapping of pen coords to signature rect
            // and scale to native pad resolution ----------------------

            int countingFactor;
            // Milliseconds from construction to the event's own time.
            countingFactor = (int) (ev.getTime() - startTime);

            int iX = Math.round(x);
            int iY = Math.round(y);

            // With area x 100, width 400 and resolution 2000, x = 300 maps to (300 - 100) * 2000 /
            // 400 = 1000.
            int postMapping_iX = Math.round((x - device.getAreaX()) * device.getResolutionX()
                    / device.getAreaWidth());
            int postMapping_iY = Math.round((y - device.getAreaY()) * device.getResolutionY()
                    / device.getAreaHeight());

            // Flagged only at the maximum level, which zero stylus pressure or a released button
            // produce.
            boolean isOnPad = pressureLevel == device.getMaxPressureLevel();
            PenSample strk = new PenSample(postMapping_iX, iX, postMapping_iY,
                    iY, pressureLevel, countingFactor, true, 0, isOnPad);
            sink.addSample(strk);
            lastStroke = new PenSample(strk);
        } else {
            if ((lastStroke != null) && (lastStroke.isPenUp() == false)) {
                PenSample strk = PenSample.copyWith(lastStroke,
                        device.getMaxPressureLevel(), true);

                sink.addSample(strk);

                lastStroke = null;
            }
        }
    }
}
