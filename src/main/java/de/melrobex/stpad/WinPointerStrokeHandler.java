/*
 * Turns native pointer events of one kind into pen samples for a sink while the screen position,
 * converted into the target component, lies inside a rectangle, and maps positions into the
 * device's native resolution. Each event becomes a pressure level on an inverted scale where the
 * device maximum means no pressure, using a per-cursor maximum read from the reader. Pen-up
 * samples repeating the last level are dropped, and leaving the rectangle after a sample that is
 * not pen up emits one closing copy at maximum level.
 */
package de.melrobex.stpad;

import de.melrobex.jwinpointer.JWinPointerReader;
import de.melrobex.jwinpointer.PointerEventAdapter;
import de.melrobex.stpad.driver.PadSettings;
import de.melrobex.stpad.driver.PenSample;
import de.melrobex.stpad.driver.StrokeSink;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

/**
 * The WinPointerStrokeHandler class converts pointer events inside the
 * signature area into pen samples and passes them to a sink.
 * 
 */
final class WinPointerStrokeHandler extends PointerEventAdapter {

    private PadSettings device;
    private final long startTime;
    private Rectangle area;
    private StrokeSink sink;
    private PenSample lastSample;
    private PointerKind kind;
    private Component sourceComponent;
    private Component targetComponent;
    /**
     * Maximum pressure cached for one cursor id and rebuilt from the reader when another cursor
     * reports pressure.
     */
    private PressureScale pressureScale;
    private JWinPointerReader reader;

    WinPointerStrokeHandler() {
        super();
        this.device = null;
        this.area = null;
        this.sink = null;
        this.lastSample = null;
        this.kind = null;
        this.pressureScale = null;
        this.sourceComponent = null;
        this.targetComponent = null;
        this.reader = null;
        this.startTime = System.currentTimeMillis();
    }

    final void setArea(Rectangle rectangle) {
        area = rectangle;
        lastSample = null;
    }

    final void setSink(StrokeSink sink) {
        this.sink = sink;
    }

    final void setDevice(PadSettings device) {
        this.device = device;
    }

    final void setKind(PointerKind kind) {
        this.kind = kind;
    }

    final void setSourceComponent(Component sourceComponent) {
        this.sourceComponent = sourceComponent;
    }

    final void setTargetComponent(Component targetComponent) {
        this.targetComponent = targetComponent;
    }

    final void setReader(JWinPointerReader reader) {
        this.reader = reader;
    }

    public final void pointerXYEvent(final int type, final int cursorId,
            final int time, final boolean inContact, final int screenX,
            final int screenY, final int pressure) {

        if (kind.matches(type) == false) {
            return;
        }

        int pressureLevel;

        // Zero pressure maps straight to the maximum level without asking the reader for a scale.
        if (pressure == 0) {
            pressureLevel = device.getMaxPressureLevel();
        } else {
            if ((pressureScale == null)
                    || (pressureScale.getCursorId() != cursorId)) {
                int maxPressure = reader.getMaxPressure();
                pressureScale = new PressureScale(cursorId, maxPressure);
            }

            if (this.kind == PointerKind.STYLUS) {
                // Pressure 256 of a maximum of 1024 gives 0.25 and then round(0.75 * maximum
                // level); readings above the maximum are capped at 1.
                float devicePressure = (float) pressure / pressureScale.getMaxPressure();
                devicePressure = Math.min(1.0f, devicePressure);
                pressureLevel = Math.round((1.0f - devicePressure)
                        * device.getMaxPressureLevel());
            } else {
                // Other kinds get half the maximum level only at exactly the reported maximum
                // pressure, and the maximum level otherwise.
                pressureLevel = (pressure == pressureScale.getMaxPressure()) ? device
                        .getMaxPressureLevel() / 2 : device.getMaxPressureLevel();
            }
        }

        // skip a repeated pen-up sample with the same pressure
        boolean isLastSampleFar = ((lastSample == null)
            || !lastSample.isPenUp()
            || lastSample.getPressure() != pressureLevel);

        // Returns before any conversion, so a run of equal pen-up samples reaches the sink once; a
        // null last sample or a changed level lets the event through.
        if (isLastSampleFar == false) {
            return;
        }

        // Converts from screen coordinates into the target's, where the area is defined.
        Point p = new Point(screenX, screenY);
        SwingUtilities.convertPointFromScreen(p, targetComponent);

        if (!area.contains(p)) {
            if (lastSample != null && !lastSample.isPenUp()) {
                PenSample strk = PenSample.copyWith(lastSample,
                        device.getMaxPressureLevel(), true);

                sink.addSample(strk);

                // Cleared so only one closing sample is sent until the pointer is back inside the
                // area.
                lastSample = null;
            }
        } else {

            // do semantic mapping of pen coords to signature rect
            // and scale to native pad resolution ----------------------
            float x = p.x;
            float y = p.y;

            int countingFactor;
            // Uses the wall clock at handling time rather than the event's time argument, in
            // milliseconds since construction.
            countingFactor = (int) (System.currentTimeMillis() - startTime);

            int iX = Math.round(x);
            int iY = Math.round(y);

            // With area x 100, width 400 and resolution 2000, x = 300 maps to (300 - 100) * 2000 /
            // 400 = 1000; since x is a float, the division keeps its fraction until rounding.
            int postMapping_iX = Math.round((x - device.getAreaX())
                    * device.getResolutionX() / device.getAreaWidth());
            int postMapping_iY = Math.round((y - device.getAreaY())
                    * device.getResolutionY() / device.getAreaHeight());

            // Flagged only at the maximum level, which zero pressure produces.
            boolean isOnPad = pressureLevel == device.getMaxPressureLevel();
            PenSample strk = new PenSample(postMapping_iX, iX, postMapping_iY,
                    iY, pressureLevel, countingFactor, true, 0, isOnPad);
            sink.addSample(strk);
            lastSample = new PenSample(strk);
        }
    }
}
