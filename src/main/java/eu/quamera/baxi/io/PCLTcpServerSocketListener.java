/*
 * Reads length-prefixed frames from one accepted client socket on its own thread. Each frame is a
 * two-byte big-endian length header followed by that many body bytes, and a two-state loop
 * alternates between reading the two parts. Each complete body is passed to the wrapper's
 * sendToLinkLayer, and a zero-length header is answered with an empty framed reply through
 * sendMessage. End of stream, a read error or a thread interrupt ends the loop, after which the
 * wrapper's socketClose drops the client and the input stream is closed. headerValue carries the
 * length from readHeader to readBody, so a header must always be read before its body.
 */
package eu.quamera.baxi.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class PCLTcpServerSocketListener implements Runnable{
    /**
     * Selects which part of the frame the next loop pass reads; it starts at readHeader and
     * returns there after every body.
     */
    private enum ReadState {
        readHeader,
        readBody
    };
        
    /**
     * Loop flag written only by the listening thread itself; any failed step or an interrupt sets
     * it false.
     */
    private boolean running = false;
    private PCLTcpServerWrapper serverIO;
    private Socket clientSocket;
    /**
     * Body length from the last header, kept as a signed short. A first byte of 0x80 or more gives
     * a negative value, which the loop handles the same way as zero.
     */
    private short headerValue = 0;    
    
    /**
     * Stores the socket and wrapper only; nothing is read until run is called.
     */
    public PCLTcpServerSocketListener(Socket clientSocket, PCLTcpServerWrapper serverIO) {
        this.clientSocket = clientSocket;        
        this.serverIO = serverIO;        
    }
    
    /**
     * With a null socket this returns at once, reporting nothing and skipping socketClose.
     */
    public void startListening() {
        
        if(clientSocket != null) {
            running = true;   
                        
            ReadState readState = ReadState.readHeader;            
            DataInputStream in = null;
            
            try {
                // A zero timeout makes reads block until data arrives, the stream ends or an error
                // occurs.
                clientSocket.setSoTimeout(0);
                
                in = new DataInputStream(clientSocket.getInputStream());                                
            
                while(running) {
                    
                    // When the socket is already closed nothing is read, and the loop then ends
                    // only through the interrupt check below.
                    if(!clientSocket.isClosed()) {

                        switch(readState) {
                            // Read header
                            case readHeader:
                                boolean headerOK = readHeader(in);

                                if (headerOK) {
                                    
                                    // Example: header bytes 0x00 0x05 give 5, so the next pass
                                    // reads a 5-byte body.
                                    if (headerValue > 0) {

                                        readState = ReadState.readBody;

                                    }else {
                                        // With messageLength 0, sendMessage writes only the two
                                        // header bytes 0x00 0x00 and copies no payload, so the
                                        // one-byte array is never read.
                                        byte[] msg = new byte[1];

                                        // Reply with an empty message to the client
                                        serverIO.sendMessage(msg, 0);

                                        readState = ReadState.readHeader;
                                    }
                                } else {

                                    // readHeader has already reported the cause through the
                                    // wrapper.
                                    running = false;
                                }

                                break;

                            case readBody:                      
                                boolean bodyOK = readBody(in);

                                if (bodyOK) {

                                    readState = ReadState.readHeader;
                                }
                                else {

                                    // readBody has already reported the cause, so the loop just
                                    // stops.
                                    running = false;
                                }

                                break;                            

                            default:
                                running = false;
                                serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, "Not reading header or body");
                                break;
                        }                
                    }  
                    
                    // interrupted() also clears the flag, and it is checked only after a whole
                    // header or body step has returned.
                    if(Thread.interrupted()) {
                        running = false;
                    }
                }
            }
            catch(IOException ioEx) {
                // Raised by setSoTimeout or getInputStream, before any frame is read.
                serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, "Could not read inputstream from terminal due to: " + ioEx.getMessage());                
            }
                        
            // Marks the shared state disconnected, closes the output stream and socket, sends the
            // disconnect notification and clears the state.
            serverIO.socketClose();
            
            // Close input stream
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, "Could not close inputstream from terminal due to: " + e.getMessage());
                }
            }            
        }
    }
    
    /**
     * Returns false after reporting the cause, or true once headerValue holds the new length.
     * Example: bytes 0x01 0x2C give 0x0100 | 0x2C = 300.
     */
    private boolean readHeader(DataInputStream inputStream) {
        try {
            // First two bytes specifies the length of the message. 
            // First we read the two bytes
            
            // Read first element of header information
            int inByte1 = inputStream.read();                

            // read() returns -1 when the peer has closed the stream.
            if (inByte1 == -1) {

                serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, "Could not read from socket");
                return false;
            }
            
            // Use first element as most significant byte    
            short headerInfo = (short)(inByte1 << 8);                                                                    
            
            // Retrieve second element of header
            int inByte2 = inputStream.read();                

            if (inByte2 == -1) {

                serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Receive,"Could not read from socket");
                return false;
            }                
            
            // Use second element as least significant byte 
            headerInfo = (short) (headerInfo | (inByte2 & 0xff));

            // Finally, assign header value
            headerValue = headerInfo;
        }
        catch (SocketTimeoutException ste) {
            
            serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Timeout, ste.getMessage());            
            return false;
        }
        catch (IOException ex) {
            
            serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, ex.getMessage());            
            return false;
        }
        
        return true;
    }
    
    /**
     * Reads one body of headerValue bytes and forwards it. Waits until the whole body has arrived
     * and fails if the stream ends before that.
     */
    private boolean readBody(DataInputStream inputStream) {
        
        // Create a buffer
        byte[] msgBuffer = new byte[headerValue];
        
        // Stays 0 unless the whole body was read.
        int noBytesRead = 0;
        
        try {            
            // Read from input stream and store data into a buffer.
            inputStream.readFully(msgBuffer);
            // readFully throws EOFException, an IOException caught below, if the stream ends
            // early. Reaching this line therefore means all headerValue bytes arrived.
            noBytesRead = msgBuffer.length;
        }
        catch (SocketTimeoutException ste) {
            
            serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Timeout, ste.getMessage());                        
            
            return false;
        }
        catch (IOException ex) {
            
            serverIO.sendErrorToLinkLayer(PCLTcpErrorReason.Receive, ex.getMessage());
            return false;
        }
        
        // Only send message to the link layer if we indeed read data (noBytesRead > 0)
        
        if(noBytesRead > 0) {
         
            // Send to the link layer
            serverIO.sendToLinkLayer(msgBuffer);
        }                                
        
        // Returning true sends the loop back to reading the next header.
        return true;
    }

    /**
     * Invoked by the client-listener thread
     */
    @Override
    public void run() {                        
        // The wrapper runs this on a new thread for each accepted client.
        startListening();
    }         
}
