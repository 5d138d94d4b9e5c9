/*
 * Runs as a thread that turns queued pen samples into SigData records. PenSampleListener calls
 * onEvent on the pen event thread to queue a sample. run takes the samples one by one, skips
 * pen-up ones, fills time gaps between consecutive usable samples, and stores the results for
 * drainSignatures. The stored list is guarded by synchronized methods because drainSignatures runs
 * on the caller's thread. The consumer must be set before start, and interrupting the thread ends
 * run.
 */
package de.melrobex.STPad;

import de.melrobex.STPad.driver.PadEventListener;
import de.melrobex.STPad.driver.SigData;
import de.melrobex.STPad.driver.SignatureCoordinate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

final class SampleCollector extends Thread implements PadEventListener {
    
    /**
     * Bounded to 1000 pending samples between the pen thread and run.
     */
    private final BlockingQueue<SignatureCoordinate> pending = new ArrayBlockingQueue<>(1000);
    private final List<SigData> signatures = new ArrayList<>();
    private EventSource consumer;
    private final int sampleInterval;
    
    SampleCollector(int interval) {
        super();
        this.sampleInterval = interval;
    }
    
    final void setConsumer(EventSource consumer) {
        this.consumer = consumer;
    }
    
    /**
     * Returns null rather than an empty array when nothing is stored, and clears the list, so each
     * record is handed out only once.
     */
    final synchronized SigData[] drainSignatures() {
        if (signatures.isEmpty()) {
            return null;
        }
        SigData[] result = new SigData[signatures.size()];
        signatures.toArray(result);
        signatures.clear();
        return result;
    }
    
    private synchronized void addSignature(SigData sig) {
        signatures.add(sig);
    }
    
    @Override
    public final void run() {
        // Checked inside run, so a missing consumer ends the thread with an exception rather than
        // making start fail.
        if (consumer == null) {
            throw new IllegalArgumentException("consumer must not be null");
        }
        SignatureCoordinate previous = null;
        while (!isInterrupted()) {
            // Interruption during take ends the thread. Any other exception for a sample is
            // swallowed, and the loop continues with the next one.
            try {
                SignatureCoordinate sample = pending.take();
                if (isUsable(sample)) {
                    // Gaps are filled only between two usable samples, so the first sample after a
                    // pen-up starts a new stroke with no filler.
                    if (isUsable(previous)) {
                        fillGaps(previous, sample);
                    }
                    addSignature(sample.toSigData());
                }
                // The consumer is notified each time the queue runs empty, i.e. after each burst
                // of samples rather than after each sample.
                if (pending.isEmpty()) {
                    consumer.notifyClose();
                }
                // Updated for every sample, pen-up ones included, so a pen-up breaks gap filling.
                previous = new SignatureCoordinate(sample);
            } catch (InterruptedException ex) {
                return;
            } catch (Exception bad) {
            }
        }
    }
    
    // repeats the previous sample at every interval between the two timestamps
    private void fillGaps(SignatureCoordinate previous, SignatureCoordinate next) {
        // For example, interval 5 with previous t 100 and next t 117 adds copies at 105, 110 and
        // 115; run adds next itself afterwards.
        for (int t = previous.getTValue() + sampleInterval; t < next.getTValue(); t += sampleInterval) {
            SigData gap = previous.toSigData();
            gap.timestamp = t;
            addSignature(gap);
        }
    }
    
    private static boolean isUsable(SignatureCoordinate sample) {
        if ((sample == null) || sample.getPenUp()) {
            return false;
        }
        return true;
    }
    
    @Override
    public final void onEvent(SignatureCoordinate sample) {
        // Never blocks the pen thread: when the queue is full, offer drops the sample.
        pending.offer(sample);
    }
}
