package de.melrobex.STPad;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * State of a registered pad.
 */
final class PadSession {
    
    private final Component component;
    private final PadButtonSet buttons;
    /**
     * Filled by startRead and emptied by stopRead. The button listeners stay for the whole
     * session.
     */
    private final List<PenSampleListener> samplers;
    private final List<PenTouchTracker> buttonListeners;
    /**
     * Set by openPad right after construction.
     */
    private PadSettings padInfo;
    /**
     * Stays null until setSignatureWindow sets it, and startRead requires it.
     */
    private Rectangle signatureWindow = null;
    /**
     * Non-null only while sampling. startRead sets it and stopRead clears it.
     */
    private SampleCollector collector = null;
    /**
     * Fixed size per session. getPointSlot does not check bounds, so the driver checks the index
     * first.
     */
    private DataHolder[] pointSlots = null;
    private EventSource consumer = null;
    
    PadSession(Component c) {
        super();
        this.component = c;
        this.buttons = new PadButtonSet();
        this.samplers = new ArrayList<>();
        this.buttonListeners = new ArrayList<>();
    }
    
    final Component getComponent() {
        return component;
    }
    
    final PadSettings getPadInfo() {
        return padInfo;
    }
    
    final void setPadInfo(PadSettings padInfo) {
        this.padInfo = padInfo;
    }
    
    final Rectangle getSignatureWindow() {
        return signatureWindow;
    }
    
    final void setSignatureWindow(Rectangle signatureWindow) {
        this.signatureWindow = signatureWindow;
    }
    
    final SampleCollector getCollector() {
        return collector;
    }
    
    final void setCollector(SampleCollector collector) {
        this.collector = collector;
    }
    
    final List<PenSampleListener> getSamplers() {
        return samplers;
    }
    
    final List<PenTouchTracker> getButtonListeners() {
        return buttonListeners;
    }
    
    final DataHolder[] getPointSlots() {
        return pointSlots;
    }
    
    final DataHolder getPointSlot(int index) {
        return pointSlots[index];
    }
    
    final void setPointSlots(DataHolder[] pointSlots) {
        this.pointSlots = pointSlots;
    }
    
    final EventSource getConsumer() {
        return consumer;
    }
    
    final void setConsumer(EventSource consumer) {
        this.consumer = consumer;
    }
    
    final PadButtonSet getButtons() {
        return buttons;
    }
}
