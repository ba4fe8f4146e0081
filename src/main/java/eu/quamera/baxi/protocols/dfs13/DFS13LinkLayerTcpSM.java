/*
 * Runs the link-layer thread between the DFS13 controller and a terminal reached through
 * TerminalIO. doMainLinkLayerLoop blocks on the DFS_13_LOW_LEVEL queue and dispatches each message
 * by type. Raw DATA from the terminal is parsed by DFS13Message.createMessageFromITU and forwarded
 * to the DFS_13_CONTROLLER queue. DFS_13_FRAME messages from the controller are queued in
 * messageToSendList and written to the socket. The handlers share linkState and timeOut through
 * changeState, which sets the receive timeout for the next loop pass and sends the next queued
 * frame on returning to IDLE. A CLOSE GUI command switches to CLOSING, and from then on messages
 * are dropped until stopThread ends the loop.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.io.TerminalIO;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.threadIO.DataReceived;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.GuiCommandResp;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the communication from the TcpIPSocket. This class also include common methods used in tcp class
 */
public class DFS13LinkLayerTcpSM extends DFS13LinkLayerSM {

    /**
     * CLOSING is final: changeState makes no transition out of it, so the loop drops every later
     * message.
     */
    private enum LinkStates {
        CLOSING, // The link level state machine is shutting down, no messages shall be accepted
        IDLE,            // The link level state machine is idle, waiting for messages to go through.
        SEND_MESSAGE     // The link level is sending / waiting for an ACK from the terminal
    }

    /**
     * Receive timeout used by the loop while in SEND_MESSAGE; a TIMEOUT message received in that
     * state returns the machine to IDLE.
     */
    private final int APPLICATION_TIMEOUT = 650000;

    private NetsMessageQueueMap msgQueueMap = null;
    // Logging
    private FileAccess fileAccess = null;
    private TerminalIO terminalIO = null;

    /**
     * Timeout for the next queue receive, set by changeState: APPLICATION_TIMEOUT in SEND_MESSAGE
     * and 0 in IDLE and CLOSING.
     */
    private int timeOut;
    /**
     * Frames waiting to go to the terminal; the head is the frame being sent and is removed only
     * by sM_SendFinished.
     */
    private List<Message> messageToSendList;
    private LinkStates linkState;

    /**
     * Set true when the loop starts and cleared by stopThread; the change is seen only after the
     * current blocking receive returns.
     */
    private boolean running = false;

    /**
     * @param msgQueueMap
     * @param terminalIO
     * @param fileAccess
     */
    public DFS13LinkLayerTcpSM(NetsMessageQueueMap msgQueueMap, TerminalIO terminalIO, FileAccess fileAccess) {
        this.msgQueueMap = msgQueueMap;
        this.fileAccess = fileAccess;
        this.terminalIO = terminalIO;
        //initialize
        timeOut = 0;
        messageToSendList = new ArrayList<Message>();
        // Starting in IDLE lets the first DFS_13_FRAME be sent as soon as it arrives.
        linkState = LinkStates.IDLE;
    }


    /**
     * Produces hexadecimal text dump of any blob of data useful for debugging low-level communication interfaces.
     *
     * @param inBuff the data to convert
     * @param transmitted true for transmitted data (Tx), false for received data (Rx)
     * @return the hexadecimal representation
     */
    public static String hexDump(byte[] inBuff, boolean transmitted) {
        // A null buffer yields a literal marker instead of throwing, so the debug log calls need
        // no null check.
        if (inBuff == null) {
            return "<null>";
        }

        int len = inBuff.length;
        // Capacity estimate of one 78-character row per 16 bytes, rounded up; for example 20 bytes
        // give 2 rows, 156 chars.
        StringBuilder hexdump = new StringBuilder(((len + 15) / 16) * 78);

        // pre-fill display array with spaces
        char[] disp = new char[78];
        for (int i = 0; i < 77; disp[i++] = ' ')
            /* intentionally empty */;

        // The buffer must be longer than 3 bytes and have 'I' as its third byte. Rows starting at
        // offset 48 or later are then masked, because i only takes multiples of 16 and 47 falls
        // between 32 and 48.
        boolean doFilter = (inBuff.length > 3) && (inBuff[2] == 'I');
        // process input data 16 bytes at a time
        for (int i = 0; i < len; i += 16) {

            if (transmitted) {
                disp[0] = 'T';
            } else {
                disp[0] = 'R';
            }
            disp[1] = 'x'; // fixed
            disp[2] = ':'; // fixed

            // draw byte offset to the left of each line (4 hex characters,
            // followed by a blank)
            disp[4] = hexChar((i >> 12));
            // hexChar keeps only the low nibble of each shift, so i = 32 gives the offset digits
            // 0020.
            disp[5] = hexChar((i >> 8));
            disp[6] = hexChar((i >> 4));
            disp[7] = hexChar((i));

            // Draw hexadecimal columns - 2 hex characters per byte then a blank (extra
            // blank after the ninth byte)
            // and ASCII column at end
            int idx = 11;
            // Hex pairs start at column 11 and the text column at 60; a full row ends its hex area
            // at column 58.
            int txtidx = 60;
            for (int j = 0; j < 16; j++) {

                // Past the end of the buffer the last row is padded with blanks so its text column
                // stays aligned with earlier rows.
                if ((i + j) >= len) {
                    disp[idx] = ' ';
                    disp[idx + 1] = ' ';
                    disp[txtidx] = ' ';

                } else {
                    if (doFilter && (i >= 47)) {
                        disp[idx] = 0xB7;
                        disp[idx + 1] = 0xB7;
                        disp[txtidx] = 0xB7;

                    } else {
                        byte b = inBuff[i + j];
                        // b is signed, but the shift sign-extends and hexChar masks to 4 bits, so
                        // (byte)0xAB still prints 'A' then 'B'.
                        disp[idx] = hexChar((b >> 4));
                        disp[idx + 1] = hexChar(b);
                        // ASCII values below non-standard ascii are converted to
                        // standard value B7 - center dot
                        if (b < 0x20) {
                            // Because b is signed, bytes 0x80 to 0xFF are negative and are also
                            // shown as a dot, along with control codes below 0x20.
                            disp[txtidx] = 0xB7;
                        } else {
                            disp[txtidx] = (char) b;
                        }
                    }
                }

                // After the ninth byte (j == 8) the gap widens by one blank, so j = 9 starts at
                // column 39 instead of 38.
                if (j == 8) {
                    idx += 4; // extra blank
                } else {
                    idx += 3;
                }

                txtidx++;
            }

            // Each row is preceded by CRLF, so the dump begins with a line break and has none at
            // the end.
            hexdump.append("\r\n");
            hexdump.append(disp);
        }
        return hexdump.toString();
    }

    /**
     * Maps the error reason to a ControlCommand for the controller; any reason other than SOCKET,
     * MESSAGE_LENGTH or TIMEOUT becomes SOCKET_RECEIVE_GENERAL_ERROR.
     */
    private void sM_HandleLinkLayerError(DFS13LinkLayerErrorMessage linkLayerErrorMessage) {
        ControlCommand errorControlCommand = null;
        switch (linkLayerErrorMessage.errorReason) {
            case SOCKET:
                errorControlCommand = new ControlCommand(ControlCommand.EnCommand.SOCKET_SOCKET_ERROR, Message.UsrMsgType.ERROR);
                break;
            case MESSAGE_LENGTH:
                errorControlCommand = new ControlCommand(ControlCommand.EnCommand.SOCKET_MESSAGE_LENGTH_ERROR, Message.UsrMsgType.ERROR);
                break;
            case TIMEOUT:
                errorControlCommand = new ControlCommand(ControlCommand.EnCommand.SOCKET_TIMEOUT, Message.UsrMsgType.ERROR);
                break;
            default:
                errorControlCommand = new ControlCommand(ControlCommand.EnCommand.SOCKET_RECEIVE_GENERAL_ERROR, Message.UsrMsgType.ERROR);
                break;
        }
        msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("DFS13_LinkLayerTcpSM.ReportErrorToController", errorControlCommand);

        // Stop possible retransmitt of last message
        if (linkState != LinkStates.IDLE) {
            // Going to IDLE resets timeOut to 0 and, if frames are still queued, changeState sends
            // the list head again; in CLOSING the call does nothing.
            changeState(LinkStates.IDLE);
        }

    }

    /**
     * Ignored once CLOSING. It reports a fatal error for a same-state change and then sets timeOut
     * for the new state. Entering IDLE with frames queued sends the head and recurses into
     * SEND_MESSAGE, so a queued frame goes out as soon as the machine returns to IDLE.
     */
    private void changeState(LinkStates newLinkState) {
        if (linkState != LinkStates.CLOSING) {
            if (linkState.compareTo(newLinkState) == 0) {
                NetsError.getInstance().fatal("Changing to same state");
            }

            // The state is stored before the switch so the recursive IDLE to SEND_MESSAGE call
            // sees IDLE and passes the same-state check.
            linkState = newLinkState;

            switch (newLinkState) {
                case IDLE:
                    timeOut = 0;

                    if (!messageToSendList.isEmpty()) {
                        sendFromList();
                        changeState(LinkStates.SEND_MESSAGE);
                    }
                    break;

                case SEND_MESSAGE:
                    timeOut = APPLICATION_TIMEOUT;

                    break;
                case CLOSING:
                    timeOut = 0;
                    break;
                default:
                    NetsError.getInstance().fatal("ChangeState Unexpected state. \n");
                    break;
            }
        }
    }

    /**
     * Sends the list head without removing it. The caller must ensure the list is non-empty, since
     * next() on an empty iterator throws NoSuchElementException. The entry must also be a
     * DFS13Message subclass that overrides getByteArray, which throws NotImplementedException in
     * the base class.
     */
    private void sendFromList() {
        //each message has a queue
        Message item = messageToSendList.iterator().next();
        byte[] messageArray = ((DFS13Message) item).getByteArray();
        fileAccess.writeToLog(enTraceLevel.LOG_DEBUG, hexDump(messageArray, true));
        terminalIO.sendMessage(messageArray, messageArray.length);
    }

    /**
     * Only valid in SEND_MESSAGE, where the wait ends by returning to IDLE; the data argument is
     * not read.
     */
    private void sM_HandleTimeout(byte[] data) {
        switch (linkState) {

            case SEND_MESSAGE:
                changeState(LinkStates.IDLE);

                break;

            default:
                NetsError.getInstance().fatal("sm_HandleTimeOut Unexpected state. \n");

        }
    }

    /**
     * Queues the frame. Only when idle does it send the frame, enter SEND_MESSAGE and complete it
     * at once through sM_SendFinished. In any other state the frame waits until a later return to
     * IDLE sends it.
     */
    private void sM_HandleSendOnPortRequest(DFS13Message command) {
        messageToSendList.add(command);
        if (linkState == LinkStates.IDLE) {
            sendFromList();
            changeState(LinkStates.SEND_MESSAGE);

            //Correspondingly the message can be set as sent to baxi application
            sM_SendFinished();
        }
    }

    /**
     * Drops the head, which must be the frame just sent, then returns to IDLE, which sends the
     * next queued frame if there is one.
     */
    private void sM_SendFinished() {
        //The sent message is removed and the state set to IDLE.
        messageToSendList.remove(0);
        changeState(LinkStates.IDLE);

    }

    /**
     * CONNECT failures are reported to the controller as SOCKET_CONNECTION_ERROR; DISCONNECT goes
     * straight to TerminalIO with no report.
     */
    private void sM_HandleLinkLayerControlMessage(DFS13LinkLayerControlMessage linkLayerMessage) {
        ControlCommand errorControlCommand = null;
        switch (linkLayerMessage.linkControl) {
            case CONNECT:
                if (!terminalIO.connect()) {
                    errorControlCommand = new ControlCommand(ControlCommand.EnCommand.SOCKET_CONNECTION_ERROR, Message.UsrMsgType.ERROR);
                    msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("DFS13_LinkLayerTcpSM.ReportErrorToController", errorControlCommand);
                }
                break;
            case DISCONNECT:
                terminalIO.disconnect();
                break;
            default:
                NetsError.getInstance().fatal("sm_HandleLinkLayerControlMessage Unexpected linkControl");
                break;
        }
    }

    /**
     * Received data from the terminal via the comport thread
     *
     * @param data2receive
     * @param nbOfBytes2Receive
     */

    private void sendFrameFromTerminalToController(byte[] data2receive, int nbOfBytes2Receive) {

        DFS13Message itu_message = DFS13Message.createMessageFromITU(Message.Type.DFS_13_FRAME, data2receive, nbOfBytes2Receive);
        // The parsed frame is forwarded even when its format check fails; only a log entry records
        // the problem.
        if (!itu_message.isFormatOK()) {
            fileAccess.writeToLog(enTraceLevel.LOG_ERR, "ITU message format error");
        }
        fileAccess.writeToLog(enTraceLevel.LOG_DEBUG, hexDump(data2receive, false));

        msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("DFS13_LinkLayerSM.SendFrameTerminalToController", itu_message);

    }

    @Override
    public void run() {
        doMainLinkLayerLoop();
    }


    @Override
    public void doMainLinkLayerLoop() {
        // This initial buffer is replaced by each DATA message's own array, and the length is
        // taken from that array.
        byte[] data2receive = new byte[3072];
        int nbOfBytes2Receive = 0;
        Message message = null;
        running = true;
        try {
            while (running) {
                // Blocks for the next low-level message, using the timeout chosen by the last
                // changeState.
                message = msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_LOW_LEVEL).receive("DFS13_LinkLayerSM.DoMainLinkLayerLoop", timeOut);
                // In CLOSING the message is consumed and dropped; the loop keeps running until
                // stopThread clears running.
                if (linkState == LinkStates.CLOSING) {
                    // While closing, incoming messages are ignored
                } else {
                    switch (message.getMsgType()) {
                        case DATA:
                            DataReceived dataReceived = (DataReceived) message;
                            data2receive = dataReceived.getdata();
                            nbOfBytes2Receive = dataReceived.getdata().length;
                            sendFrameFromTerminalToController(data2receive, nbOfBytes2Receive);
                            break;
                        case DFS_13_FRAME:
                            sM_HandleSendOnPortRequest((DFS13Message) message);
                            break;

                        case LINK_LAYER_CONTROL:
                            sM_HandleLinkLayerControlMessage((DFS13LinkLayerControlMessage) message);
                            break;

                        case LINK_LAYER_ERROR:
                            sM_HandleLinkLayerError((DFS13LinkLayerErrorMessage) message);
                            break;

                        case TIMEOUT:
                            // data2receive holds the last DATA payload, but sM_HandleTimeout does
                            // not use it.
                            sM_HandleTimeout(data2receive);
                            break;

                        case GUI_COMMAND:
                            GuiCommand guiCommand = (GuiCommand) message;
                            switch (guiCommand.getCmd()) {
                                case GUICMD_CLOSE:
                                    // CLOSING is entered before the ACCEPT reply so no later frame
                                    // can start a transmission; Thread.sleep(20) pauses 20 ms and
                                    // can throw InterruptedException, which the outer catch
                                    // handles.
                                    changeState(LinkStates.CLOSING);
                                    Thread.sleep(20);
                                    msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("DFS13LinkLayerSM.DoMainLinkLayerLoop", new GuiCommandResp(GuiCommandResp.Status.ACCEPT));
                                    break;
                                default:
                                    NetsError.getInstance().fatal("Only guicommand supported in DFS13LinkLayer is the CLOSE command");
                            }
                            break;
                        default:
                            NetsError.getInstance().fatal("Unexpected msg in DoMainLinkLayerLoop");
                    }
                }
            }// while

        } catch (final Exception e) {
            //Socket state is probably close.
            //Only accepted if the statemachine is shutting down
            if (linkState != LinkStates.CLOSING) {
                // Outside CLOSING, an exception that ends the loop is reported as fatal; during
                // shutdown it is only logged.
                NetsError.getInstance().fatal("DFS13LinkLayerTcpSM closing prematurely\n" + e.getMessage());
            } else {
                fileAccess.writeToLog(enTraceLevel.LOG_ERR, "DFS13LinkLayerTcpSM interrupted\n" + e.getMessage());
            }
        }
    }

    @Override
    public void stopThread() {
        // Takes effect only after the blocking receive in the loop returns.
        running = false;
    }

    /**
     * @param nibble
     * @return nibble in hex char
     */
    private static char hexChar(int nibble) {
        // Keeps the low 4 bits, so callers can pass shifted or negative values. 0 to 9 become '0'
        // to '9' through +0x30, and 10 to 15 become 'A' to 'F' through +0x37, for example 10 +
        // 0x37 = 0x41 = 'A'.
        nibble = nibble & 0xF;
        if ((nibble >= 0) && (nibble <= 9)) {
            nibble += 0x30;
        } else {
            nibble += 0x37;
        }
        char letter = (char) nibble;
        return letter;

    }
}
