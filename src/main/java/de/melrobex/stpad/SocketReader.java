/*
 * Reads fixed-size packets from the session's input stream on its own thread and routes them: ACK
 * packets set the session's acknowledgement id, position packets update the session, signature
 * frames become SignatureCoordinate events on the session's event thread, and other packets are
 * copied into a bounded queue for other code. The sample rate, and for encrypted frames the cipher
 * from initCipher, must be set before signature frames arrive. A socket timeout yields one pen-up
 * per quiet period; any exception other than interruption has the dispatcher release the session
 * and ends the thread.
 */
package de.melrobex.STPad;

import de.melrobex.STPad.api.SigPadUtils;
import de.melrobex.STPad.driver.Constants;
import de.melrobex.STPad.driver.PadDataEncoder;
import de.melrobex.STPad.driver.PadInfo;
import de.melrobex.STPad.driver.SignatureCoordinate;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The thread responsible for reading from the established socket connection
 */
final class SocketReader extends Thread {

    private final SocketPadDevice session;
    /**
     * Holds at most 5000 packets; put blocks the reader when full, so nothing more is read until
     * space frees up.
     */
    private final BlockingQueue<byte[]> packetQueue;
    /**
     * One 61-byte buffer, a 4-byte header plus 57 body bytes, reused for every packet; frame
     * decoding and decryption work on it in place.
     */
    private final byte[] buffer;
    /**
     * Set by initCipher; handleFrame only calls update, so CBC chaining carries over from one
     * frame to the next.
     */
    private Cipher cipher = null;
    /**
     * Sample ticks per second; -1 means unset and makes handleFrame throw once a frame with
     * samples arrives.
     */
    private int sampleRate;
    private Dispatcher dispatcher;
    /**
     * True while packets have arrived since the last timeout; it starts true so the first timeout
     * also sends a pen-up.
     */
    private boolean reading = true;

    SocketReader(SocketPadDevice session) {
        super("STPL-SocketReader");

        this.session = session;
        packetQueue = new ArrayBlockingQueue<>(5000);
        buffer = new byte[61];
        sampleRate = -1;
    }

    final BlockingQueue<byte[]> getPacketQueue() {
        return packetQueue;
    }

    final void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    final int getSampleRate() {
        return sampleRate;
    }

    final void setDispatcher(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Loops until interrupted or the session disconnects, polling every 50 ms while the socket or
     * stream is absent. Each pass reads a 4-byte header and, for regular packets, 57 more bytes.
     */
    @Override
    public final void run() {
        try {
            // main loop
            while (!this.isInterrupted() && this.session.isConnected()) {
                if (this.session.getSocket() == null || this.session.getInputStream() == null) {
                    Thread.sleep(50L);
                    continue;
                }

                InputStream input = this.session.getInputStream();

                try {
                    // read main packet header
                    Arrays.fill(this.buffer, (byte) 0);
                    SigPadUtils.readBytes(input, 0, 4, this.buffer);

                    switch (this.buffer[0]) {
                        case 6: { // ACK
                            // Bytes 2 and 3 form the id with byte 2 high, e.g. 0x01 0x2C gives
                            // 300.
                            int ackId = ((this.buffer[2] & 255) << 8) + (this.buffer[3] & 255);
                            this.session.setAckId(ackId);
                            break;
                        }
                        case 21: // NAK
                            break;
                        default: { // regular packets
                            // fill buffer with packet body
                            SigPadUtils.readBytes(input, 4, 57, this.buffer);

                            byte[] packet = this.buffer;
                            // Clears the low four bits, which in frame packets hold the sample
                            // count, so 0x43 becomes type 64 with 3 samples.
                            int packetType = packet[0] & ~0xf;

                            switch (packetType) {
                                case 48:
                                    // position update
                                    if (this.session.getPadInfo() != null) {
                                        // Coordinates are read as 4-byte values at offsets 1 and
                                        // 5; without pad info the packet is dropped.
                                        int positionX = Packet.readLittleEndianInt(packet, 1, 4);
                                        int positionY = Packet.readLittleEndianInt(packet, 5, 4);
                                        this.session.updatePosition(positionX, positionY);
                                    }
                                    break;
                                case 64: // case 0x40 -> signature data
                                case 80: // case 0x50 -> signature data
                                    if (this.session.getPadInfo() != null) {
                                        this.handleFrame(packetType, packet);
                                    }
                                    break;
                                // The packet is cloned because the next read overwrites the shared
                                // buffer while the queued array may still be waiting.
                                default:
                                    // push to packet queue
                                    this.packetQueue.put(packet.clone());
                            }
                            // Marks activity so the next timeout sends a pen-up; ACK and NAK
                            // packets do not count.
                            this.reading = true;
                            break;
                        }
                    }
                } catch (SocketTimeoutException e) { // no new data to read
                    // notify pen up once when no data is received
                    if (this.reading) {
                        // Cleared so later timeouts in the same quiet period send nothing more.
                        this.reading = false;
                        // This pen-up always has highlight false and frame index 0, unlike the one
                        // built in handleFrame.
                        SignatureCoordinate penUp = new SignatureCoordinate(0, 0, 0, 0, 0, 0, false, 0);
                        penUp.setPenUp(true);
                        this.session.getEventThread().enqueue(penUp);
                    }
                }

            }
        } catch (InterruptedException e) {
            // Interruption ends the thread without releasing the session.
            return;
        } catch (Exception e) {
            // Release runs on the dispatcher rather than on this thread; the IllegalStateException
            // for an unset sample rate ends up here too.
            this.dispatcher.execute(new Runnable() {
                @Override
                public final void run() {
                    SocketReader.this.session.release();
                }
            });
        }
    }

    /**
     * Decodes up to four 12-byte samples that follow the 4-byte header, or enqueues a pen-up when
     * the sample count is zero. Only the frame type matching the highlight state is used: with
     * buttons highlighted type 64 frames are kept and type 80 dropped, otherwise the reverse. The
     * frame index comes from bytes 1 and 2 on extended devices and is 0 otherwise.
     */
    private void handleFrame(int frameType, byte[] packetBuffer) throws InterruptedException {
        // read num valid samples in packet
        int sampleCount = packetBuffer[0] & 15;

        // sanity check
        if (sampleCount > 4) {
            // Four samples fill bytes 4 to 51, the most whole samples that fit in the 61-byte
            // buffer.
            sampleCount = 4;
        }

        int frameIndex;
        if (this.session.getPadInfo().isExtendedDevice()) {
            // get last signature frame index
            frameIndex = PadDataEncoder.readIntOfSize(packetBuffer, 1, 2);
        } else {
            frameIndex = 0;
        }

        if (sampleCount > 0) {
            // a frame packet can contain multiple (max 4) sequential samples
            if (this.sampleRate == -1) {
                throw new IllegalStateException("sample rate not specified");
            } else {
                // ignore the frame type that does not match the current mode
                if (!this.session.getButtons().getHighlighted()) {
                    if (frameType == 64) {
                        return;
                    }
                } else if (frameType == 80) {
                    return;
                }

                // Decrypts in place from offset 4, rounding the sample bytes up to whole 16-byte
                // AES blocks as NoPadding requires: 12 bytes to 16, 24 to 32, 36 or 48 to 48.
                if (this.session.getButtons().getHighlighted() && this.session.getPadInfo().isEncryptionSupported()) {
                    try {
                        switch (sampleCount) {
                            case 1:
                                this.cipher.update(packetBuffer, 4, 16, packetBuffer, 4);
                                break;
                            case 2:
                                this.cipher.update(packetBuffer, 4, 32, packetBuffer, 4);
                                break;
                            case 3:
                            case 4:
                                this.cipher.update(packetBuffer, 4, 48, packetBuffer, 4);
                        }
                    } catch (ShortBufferException ignored) {

                    }
                }

                byte[] sample = new byte[12];

                // start parsing samples
                for (int i = 0; i < sampleCount; ++i) {
                    // copy next sample from packet buffer to sample buffer
                    System.arraycopy(packetBuffer, i * 12 + 4, sample, 0, 12);

                    // calculate timestamp (in milliseconds) of the pen frame
                    int sampleTime = PadDataEncoder.readInt(sample, 0);
                    // Splits ticks into whole seconds and a remainder so sampleTime is never
                    // multiplied by 1000 in full, which would overflow int for large counts; e.g.
                    // 1234 ticks at rate 500 give 2000 + 468 = 2468 ms.
                    int timestamp = 1000 * (sampleTime / this.sampleRate) + (1000 * (sampleTime % this.sampleRate)) / this.sampleRate;

                    // get and parse pixel coordinates (in scaled screen values)
                    int screenX = PadDataEncoder.readIntOfSize(sample, 4, 2);
                    int screenY = PadDataEncoder.readIntOfSize(sample, 6, 2);

                    // scale the raw x value to display pixels
                    PadInfo padInfo = this.session.getPadInfo();
                    // Stays -1 when the area width is not positive. Otherwise the raw value is
                    // scaled to the sensor's display width, shifted by its X offset and, on
                    // extended devices, by the buttons' X, then clamped to the screen; e.g. raw
                    // 5000 in an area of 10000 on a 640-wide sensor at offset 0 gives 320.
                    int physicalX = -1;
                    if (padInfo.getAreaWidth() > 0) {
                        physicalX = screenX * padInfo.getSensorDisplayWidth() / padInfo.getAreaWidth() + padInfo.getSensorDisplayX();
                        if (padInfo.isExtendedDevice()) {
                            physicalX -= this.session.getButtons().getX();
                        }
                        if (physicalX < 0) {
                            physicalX = 0;
                        } else if (physicalX >= padInfo.getScreenWidth()) {
                            physicalX = padInfo.getScreenWidth() - 1;
                        }
                    }

                    // scale the raw y value to display pixels
                    padInfo = this.session.getPadInfo();
                    // Y follows the same steps with the height values and the buttons' Y.
                    int physicalY = -1;
                    if (padInfo.getAreaHeight() > 0) {
                        physicalY = screenY * padInfo.getSensorDisplayHeight() / padInfo.getAreaHeight() + padInfo.getSensorDisplayY();
                        if (padInfo.isExtendedDevice()) {
                            physicalY -= this.session.getButtons().getY();
                        }
                        if (physicalY < 0) {
                            physicalY = 0;
                        } else if (physicalY >= padInfo.getScreenHeight()) {
                            physicalY = padInfo.getScreenHeight() - 1;
                        }
                    }

                    // calculate the pressure from the two touch values
                    int touchZ1 = PadDataEncoder.readIntOfSize(sample, 8, 2);
                    int touchZ2 = PadDataEncoder.readIntOfSize(sample, 10, 2);
                    padInfo = this.session.getPadInfo();
                    int pressure = 0;
                    // Pressure is derived from the touch values unless the pad reports pressure
                    // directly or uses the Y axis with a gamma touch sensor; those cases take the
                    // level count minus touchZ1.
                    if (!padInfo.hasDirectPressure() && (!padInfo.usesYPressureAxis() || !padInfo.hasCapability(Constants.SIGPAD_DEVOPT_GAMMATOUCHSENSOR))) {
                        // Uses the position on the pressure axis times (touchZ2 - touchZ1) /
                        // touchZ1, clamped to the levels; e.g. screenX 200 with Z1 100 and Z2 150
                        // gives 100. A touchZ1 of 0 leaves pressure at 0 and avoids dividing by
                        // zero.
                        if (touchZ1 != 0) {
                            if (padInfo.usesYPressureAxis()) {
                                pressure = screenY * (touchZ2 - touchZ1) / touchZ1;
                            } else {
                                pressure = screenX * (touchZ2 - touchZ1) / touchZ1;
                            }
                            if (pressure >= padInfo.getPressureLevels()) {
                                pressure = padInfo.getPressureLevels() - 1;
                            }
                            if (pressure < 0) {
                                pressure = 0;
                            }
                            // On extended devices that fail isVersionAtLeast(0, 15) the clamped
                            // value is mirrored against the level count, e.g. 100 of 512 levels
                            // becomes 412.
                            if (padInfo.isExtendedDevice() && !padInfo.isVersionAtLeast(0, 15)) {
                                pressure = padInfo.getPressureLevels() - pressure;
                            }
                        }
                    } else {
                        pressure = padInfo.getPressureLevels() - touchZ1;
                    }

                    // push sample to queue
                    SignatureCoordinate coord = new SignatureCoordinate(screenX, physicalX, screenY, physicalY, pressure, timestamp, this.session.getButtons().getHighlighted(), frameIndex);
                    this.session.getEventThread().enqueue(coord);
                }
            }
        } else {
            // A frame without samples means pen up and carries the current highlight state and
            // frame index.
            SignatureCoordinate penUp = new SignatureCoordinate(0, 0, 0, 0, 0, 0, this.session.getButtons().getHighlighted(), frameIndex);
            penUp.setPenUp(true);
            this.session.getEventThread().enqueue(penUp);
        }

    }


    // method to set an initialized cipher to the socketreader instance
    final void initCipher(Key key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // Build IV parameter specification
        byte[] iv = new byte[16];
        // Sets up AES in CBC mode without padding for decryption with a 16-byte IV; replacing the
        // cipher restarts the block chaining, so it has to happen before the frames it must
        // decrypt.
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
        this.cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
    }
}
