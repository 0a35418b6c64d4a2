/*
 * STAND-IN: a javax.smartcardio provider that replaces the PC/SC NFC reader this machine lacks.
 * It offers one terminal whose name holds OMNIKEY; a label lies on it while the image file named
 * by the setting stubs.label exists. Put in with
 *   -Djava.security.properties=stubs/reader.security
 *   -Djavax.smartcardio.TerminalFactory.DefaultType=LabelFile
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.Provider;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class LabelFileProvider extends Provider {

    public LabelFileProvider() {
        super("LabelFile", "1.0", "Stand-in NFC reader reading label images from a file");
        put("TerminalFactory.LabelFile", Factory.class.getName());
    }

    /** The label image file, from the setting stubs.label. */
    static File labelFile() {
        return new File(System.getProperty("stubs.label", "stubs/label-sample.bin"));
    }

    public static class Factory extends TerminalFactorySpi {
        public Factory() {
        }

        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new CardTerminals() {
                @Override
                public List<CardTerminal> list(State state) {
                    // Ignores the state argument and always lists the one terminal, even for
                    // CARD_PRESENT with no label. The JDK's list returns only the terminals in
                    // that state.
                    return Collections.singletonList(new Terminal());
                }

                @Override
                public boolean waitForChange(long timeout) {
                    // Returns false at once, whereas waitForChange normally blocks until a
                    // terminal changes or the timeout passes.
                    return false;
                }
            };
        }
    }

    static class Terminal extends CardTerminal {
        @Override
        public String getName() {
            return "LabelFile OMNIKEY stand-in";
        }

        @Override
        public Card connect(String protocol) throws CardException {
            if (!isCardPresent()) {
                throw new CardException("No label on the reader");
            }
            try {
                // Read afresh at each connect, so a changed file is a new label.
                return new LabelCard(Files.readAllBytes(labelFile().toPath()));
            } catch (IOException ioE) {
                throw new CardException(ioE);
            }
        }

        @Override
        public boolean isCardPresent() {
            return labelFile().isFile();
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            return waitFor(true, timeout);
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            return waitFor(false, timeout);
        }

        private boolean waitFor(boolean present, long timeout) {
            long end = System.currentTimeMillis() + (timeout == 0 ? Long.MAX_VALUE / 2 : timeout);
            while (isCardPresent() != present) {
                if (System.currentTimeMillis() >= end) {
                    return false;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    return false;
                }
            }
            return true;
        }
    }

    static class LabelCard extends Card {
        private final byte[] image;
        private final CardChannel channel = new LabelChannel(this);

        LabelCard(byte[] image) {
            this.image = image;
        }

        @Override
        public ATR getATR() {
            return new ATR(new byte[] {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01});
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            return channel;
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("Logical channels are not supported");
        }

        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("Control commands are not supported");
        }

        @Override
        public void disconnect(boolean reset) {
        }

        /** UID, low byte first: five bytes of the serial number, the chip id, 0x02 and 0xE0. */
        byte[] uid() {
            byte chipId = (byte) (image.length > 4096 ? 0x24 : 0x2C);
            byte[] uid = Arrays.copyOfRange(image, 43, 51);
            uid[5] = chipId;
            uid[6] = 0x02;
            uid[7] = (byte) 0xE0;
            return uid;
        }

        /** Answers one reader command; the status word is added by the channel. */
        byte[] answer(byte[] cmd) throws CardException {
            int ins = cmd[1] & 0xFF;
            if (ins == 0xCA) {
                return uid();
            }
            if (ins == 0x68 && (cmd[3] & 0xFF) == 0x03) {
                // Transparent exchange: 10 bytes of timing, then the ISO 15693 frame.
                byte[] frame = Arrays.copyOfRange(cmd, 15, cmd.length);
                int command = frame[1] & 0xFF;
                if (command == 0x01) {
                    byte[] answer = new byte[12];
                    System.arraycopy(uid(), 0, answer, 4, 8);
                    return answer;
                }
                if (command == 0x23 || command == 0x33) {
                    int block = (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8;
                    int count = (frame[4] & 0xFF) + 1;
                    byte[] answer = new byte[3 + count * 4];
                    int from = Math.min(block * 4, image.length);
                    int length = Math.min(count * 4, image.length - from);
                    System.arraycopy(image, from, answer, 3, length);
                    return answer;
                }
                throw new CardException("Unknown label command " + command);
            }
            if (ins == 0x68) {
                // Session, RF field, protocol and speed settings.
                return new byte[0];
            }
            if (ins == 0x70) {
                // Reader information: 0x82 product name, 0x92 serial number; a NUL ends the text.
                String text = (cmd[11] & 0xFF) == 0x82 ? "LabelFile reader stand-in" : "STANDIN0001";
                byte[] answer = new byte[3 + 1 + text.length() + 1];
                answer[3] = (byte) (text.length() + 1);
                System.arraycopy(text.getBytes(), 0, answer, 4, text.length());
                return answer;
            }
            throw new CardException("Unknown reader command " + ins);
        }
    }

    static class LabelChannel extends CardChannel {
        private final LabelCard card;

        LabelChannel(LabelCard card) {
            this.card = card;
        }

        @Override
        public Card getCard() {
            return card;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            byte[] answer = card.answer(command.getBytes());
            byte[] response = Arrays.copyOf(answer, answer.length + 2);
            response[answer.length] = (byte) 0x90;
            return new ResponseAPDU(response);
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            byte[] bytes = new byte[command.remaining()];
            command.get(bytes);
            byte[] answer = transmit(new CommandAPDU(bytes)).getBytes();
            response.put(answer);
            return answer.length;
        }

        @Override
        public void close() {
        }
    }
}
