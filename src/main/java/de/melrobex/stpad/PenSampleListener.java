/*
 * Converts jpen level events of one pen kind into SignatureCoordinate samples and pushes them to a
 * sink, which STPadDriver sets to the session's SampleCollector. Each event inside the area yields
 * component coordinates, coordinates scaled to the pad area, inverted pressure, and a time counted
 * from construction. lastSample remembers the last sample sent, so that leaving the area can emit
 * a single pen-up copy of it. setArea resets that memory.
 */
package de.melrobex.STPad;

import de.melrobex.STPad.driver.PadEventListener;
import de.melrobex.STPad.driver.PadInfo;
import de.melrobex.STPad.driver.SignatureCoordinate;

import java.awt.Rectangle;

import jpen.PButton;
import jpen.PKind;
import jpen.PLevel;
import jpen.PLevelEvent;
import jpen.Pen;
import jpen.event.PenAdapter;

/**
 * Turns pen level events inside the signature window into samples;
 * leaving the window sends a pen-up sample.
 */
final class PenSampleListener extends PenAdapter {
    
    private PadInfo pad;
    /**
     * Captured at construction, so sample times are milliseconds since attachSampler created this
     * listener during startRead.
     */
    private final long startTime;
    private Rectangle area;
    private PadEventListener sink;
    private SignatureCoordinate lastSample = null;
    private PKind.Type penType = null;
    
    PenSampleListener() {
        super();
        this.startTime = System.currentTimeMillis();
    }
    
    final void setArea(Rectangle area) {
        this.area = area;
        this.lastSample = null;
    }
    
    final void setSink(PadEventListener sink) {
        this.sink = sink;
    }
    
    final void setPad(PadInfo pad) {
        this.pad = pad;
    }
    
    final void setPenType(PKind.Type penType) {
        this.penType = penType;
    }
    
    @Override
    public final void penLevelEvent(PLevelEvent ev) {
        // Events from other pen kinds are ignored, so a cursor listener and a stylus listener on
        // the same component each handle only their own kind.
        if ((ev.pen.getKind().getType()) != penType) {
            return;
        }
        float fx = ev.pen.getLevelValue(PLevel.Type.X);
        float fy = ev.pen.getLevelValue(PLevel.Type.Y);
        if (!area.contains(fx, fy)) {
            // Only one pen-up is sent per exit: nothing is sent if the last sample was already
            // pen-up, and lastSample is cleared afterwards.
            if ((lastSample != null) && !this.lastSample.getPenUp()) {
                SignatureCoordinate penUp = SignatureCoordinate.withPValue(lastSample, pad.getPressureLevels());
                penUp.setPenUp(true);
                sink.onEvent(penUp);
                lastSample = null;
            }
            return;
        }
        // Local coordinates
        int t = (int) (ev.getTime() - this.startTime);
        int x = Math.round(fx);
        int y = Math.round(fy);
        // Global coordinates
        int lx = Math.round((fx - pad.getSensorDisplayX())
                * pad.getAreaWidth() / pad.getSensorDisplayWidth());
        int ly = Math.round((fy - pad.getSensorDisplayY())
                * pad.getAreaHeight() / pad.getSensorDisplayHeight());
        // Pressure
        Pen pen = ev.pen;
        float pressure;
        // Kinds other than the stylus have no pressure level, so a pressed left button counts as
        // full pressure (p = 0) and a released one as none (p = levels).
        if (pen.getKind().getType() != PKind.Type.STYLUS) {
            pressure = pen.getButtonValue(PButton.Type.LEFT) ? 1.0f : 0f;
        } else {
            pressure = pen.getLevelValue(PLevel.Type.PRESSURE);
        }
        int levels = pad.getPressureLevels();
        // Inverts pressure. For example, 0.25 gives round(1024 * 0.75) = 768, and zero pressure
        // gives pressureLevels, which marks pen up.
        int p = Math.round(levels * (1 - pressure));
        // Sample
        SignatureCoordinate sample = new SignatureCoordinate(lx, x, ly, y, p, t, true, 0);
        // Only exactly zero pressure marks pen up. Even slight pressure rounds below levels, e.g.
        // 0.001 gives round(1024 * 0.999) = round(1022.976) = 1023.
        sample.setPenUp(p == levels);
        sink.onEvent(sample);
        lastSample = new SignatureCoordinate(sample);
    }
}
