/*
 * A J2ME MIDlet that sends and receives SMS messages through the Wireless Messaging API. On start,
 * init reads the JAD attributes, falls back to defaults, and loads an optional binary body from a
 * JAR resource. listen then opens one shared connection on the configured port and registers this
 * object as its listener, and a form shows editable address and text fields. The Send command
 * sends a text message, a binary message or both, depending on which bodies init left non-null.
 * Incoming messages are received by type and logged, and pauseApp and destroyApp close the
 * connection.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/*

The MIDlet reads the following attributes from the .jad file:
   
   MIDlet-Message-Address - specifies the destination address where the
                            MIDlet sends the message.

   MIDlet-ServerPort     - specifies the port where the MIDlet is listening.

   MIDlet-Message-Text-Body - specifies the text the MIDlet will send.

   MIDlet-Binary-Message-Body-File - specifies the file name (in the JAR 
                            file) that contains the binary data the MIDlet will send.

Example content of the .jad file:

MIDlet-Message-Address: +3300001:7500
MIDlet-ServerPort: 7500
MIDlet-Message-Text-Body: Test message


*/

public class WMASample extends MIDlet implements CommandListener, MessageListener
{
   private Command exitCommand;
   private Command sendCommand;
   private Display display;
   private Form form;
   private TextField MessageAddressField;
   private TextField TextMessageBodyField;
   /**
    * Serves both to receive on the listening port and to send to explicit addresses. It is set
    * only by listen and stays null if opening fails.
    */
   private MessageConnection con;
   
   private String MessageAddress;
   private String MessageServerPort;
   /**
    * When non-null, Send sends a text message. The text actually sent comes from the form field,
    * not from this value.
    */
   private String TextMessageBody;
   /**
    * Also works as the flag for binary sending: it is reset to null whenever the resource is
    * missing, empty or unreadable, so a non-null value means BinaryMessageBody holds data.
    */
   private String BinaryMessageBodyFile;
   private byte[] BinaryMessageBody;
   
   /**
    * Messages always go to standard output, but reach the screen only once startApp has created
    * the form. During the first init call form is still null, so init's log lines are printed
    * only.
    */
   private void log(String logMessage)
   {
      System.out.println(logMessage);
      if (form != null)
      {
         form.append(logMessage);
      }
   }

   private void init()
   {
      MessageAddress = getAppProperty( MIDletMessageAddressAttribute );
      if (MessageAddress == null) MessageAddress = DefaultMIDletMessageAddress;
      
      MessageServerPort = getAppProperty( MIDletServerPortAttribute );
      if (MessageServerPort == null) MessageServerPort = DefaultMIDletServerPort;
      
      TextMessageBody = getAppProperty(MIDletMessageTextBodyAttribute);
      BinaryMessageBodyFile = getAppProperty(MIDletBinaryMessageBodyFileAttribute);
      // The default text applies only when neither body is configured. If just a binary file is
      // given, no text message is sent and the text field starts empty.
      if ((TextMessageBody == null) && (BinaryMessageBodyFile == null))
      {
         TextMessageBody = DefaultMIDletTextMessage;
      }
      
      if (BinaryMessageBodyFile != null)
      {
         //Retrieve binary message body from resource file
         log("Reading resource file: " + BinaryMessageBodyFile);
         try
         {
            InputStream is = getClass().getResourceAsStream(BinaryMessageBodyFile);
            if (is == null)
            {
               log("Resource file " + BinaryMessageBodyFile + " not found in the JAR file.");
               BinaryMessageBodyFile = null;
            }
            else
            {
               DataInputStream dataStream = new DataInputStream(is);
               int byteRead = 0;
               // Bytes are read one at a time into a buffer that doubles whenever it is full. For
               // example, a 1200-byte file grows the buffer from 500 to 1000 at byte 501 and to
               // 2000 at byte 1001. read returns -1 at end of stream, which ends the loop.
               byte[] tempBuffer = new byte[500];
               byte[] data = new byte[1];
               int size = 0;
               
               byteRead = dataStream.read(data,0,data.length);
               while (byteRead >= 0)
               {
                  if (size == tempBuffer.length)
                  {
                     byte[] largerBuffer = new byte[size * 2];
                     System.arraycopy(tempBuffer, 0, largerBuffer, 0, size);
                     tempBuffer = largerBuffer;
                  }
                  tempBuffer[size++] = data[0];
                  byteRead = dataStream.read(data,0,data.length);
               }
               
               dataStream.close();
               
               // An empty resource clears the file name so nothing binary is sent.
               // BinaryMessageBody then stays null, and the copy loop below runs zero times.
               if (size > 0)
               {
                  BinaryMessageBody = new byte[size];
               }
               else
               {
                  BinaryMessageBodyFile = null;
               }
               
               for (int i=0; i < size; i++)
               {
                  BinaryMessageBody[i] = tempBuffer[i];
               }
            }
         }
         catch(Exception ex)
         {
            log("Exception: " + ex.toString());
            // Any read failure disables binary sending instead of leaving a partly filled body.
            BinaryMessageBodyFile = null;
         }
         
      }
   }

   public void startApp()
   {
      init();
      // Runs before the form exists, so a failure to open the port is only printed to standard
      // output.
      listen(MessageServerPort);
      
      exitCommand = new Command("Exit", Command.EXIT, 2);
      sendCommand = new Command("Send", Command.OK, 1);
      
      form = new Form("WMASample");
      
      // Each field is made long enough for its initial text, or the TextField constructor throws
      // IllegalArgumentException.
      MessageAddressField = new TextField("Address:", MessageAddress, Math.max(20, MessageAddress.length()), TextField.ANY);
      form.append(MessageAddressField);
      
      // TextMessageBody is null when only a binary file is configured; the field then starts empty
      // with a 435-character limit.
      TextMessageBodyField = new TextField("Message:", TextMessageBody,
         TextMessageBody == null ? 435 : Math.max(435, TextMessageBody.length()), TextField.ANY);	
      form.append(TextMessageBodyField);
      
      form.addCommand(exitCommand);
      form.addCommand(sendCommand);
      form.setCommandListener(this);
      
      display = Display.getDisplay(this);
      display.setCurrent(form);
   }

   public void pauseApp() 
   {
      try
      {
         con.close();
      }
      catch(Exception e)
      {
      }
   }

   public void destroyApp(boolean unconditional)
   {
      try
      {
         con.close();
      }
      catch(Exception e)
      {
      }
   }

   public void notifyIncomingMessage(MessageConnection mscon)
   {
      // Handles only the connection opened by listen; notifications for any other connection are
      // ignored.
      if (con == mscon) //in theory we should always go inside the condition
      {
         try
         {
            Message receivedMessage = mscon.receive();
            // Text and binary messages are checked separately. A message of any other type is
            // received and then dropped without a log line.
            if (receivedMessage instanceof TextMessage)
            {
               messageReceivedHandler((TextMessage)receivedMessage);
            }
            if (receivedMessage instanceof BinaryMessage)
            {
               messageReceivedHandler((BinaryMessage)receivedMessage);
            }
         }
         catch(Exception ex)
         {
            log("Exception: " + ex.toString());
         }
      }
   }

   public void commandAction(Command c, Displayable d)
   {
      // destroyApp closes the connection before notifyDestroyed ends the MIDlet.
      if (c == exitCommand)
      {
         destroyApp(false);
         notifyDestroyed();
      }
      
      if (c == sendCommand)
      {
         // Both checks run independently, so a configuration with both text and a valid binary
         // file sends two messages to the same address.
         if (TextMessageBody != null)
         {
            String destAddress = MessageAddressField.getString();
            String messageBody= TextMessageBodyField.getString();
            sendTextMessage(con, destAddress, messageBody);
         }
         
         if (BinaryMessageBodyFile != null)
         {
            String destAddress = MessageAddressField.getString();
            sendBinaryMessage(con, destAddress, BinaryMessageBody);
         }
      }
   }

   public void sendBinaryMessage(MessageConnection connection, String destAddress, byte[] Body)
   {

      BinaryMessage Message = 
         (BinaryMessage)connection.newMessage(
            MessageConnection.BINARY_MESSAGE,
            "sms://" + destAddress);
      Message.setPayloadData(Body);
      try
      {
         connection.send(Message);
         log("Binary Message sent: " + Body.length + " bytes.");
      }
      catch (IOException ioex)
      {
         log("IOException: " + ioex.toString());
      }
      catch (SecurityException syex)
      {
         log("SecurityException: " + syex.toString());
      }
      catch(Exception ex)
      {
         log("Exception: " + ex.toString());
      } 
   }

   public void sendTextMessage(MessageConnection connection, String destAddress, String Body)
   {

      TextMessage Message = 
         (TextMessage)connection.newMessage(
            MessageConnection.TEXT_MESSAGE,
            "sms://" + destAddress);
      // The message is built before the try block, so only failures from send are caught and
      // logged here.
      Message.setPayloadText(Body);
      try
      {
         connection.send(Message);
         log("Text Message sent: " + Body);
      }
      catch (IOException ioex)
      {
         log("IOException: " + ioex.toString());
      }
      catch (SecurityException syex)
      {
         log("SecurityException: " + syex.toString());
      }
      catch(Exception ex)
      {
         log("Exception: " + ex.toString());
      } 

   }

   public void messageReceivedHandler(TextMessage receivedMessage)
   {
      receivedMessage.getAddress();
      // The sender address from the line above is not used; only the payload is logged.
      String receivedMessageBody = receivedMessage.getPayloadText();
      log("Text Message received: " + receivedMessageBody);
   }

   public void messageReceivedHandler(BinaryMessage receivedMessage)
   {
      receivedMessage.getAddress();
      byte[] receivedMessageBody = receivedMessage.getPayloadData();
      // Only the payload length is logged, not its bytes.
      log("Binary Message received: " + receivedMessageBody.length + " bytes.");
   }

   public void listen(String MessageServerPort)
   {
      try
      {
         con = (MessageConnection)Connector.open("sms://:"+ MessageServerPort);
         // After this call, incoming messages arrive through notifyIncomingMessage.
         con.setMessageListener(this);
      }
      catch(Exception ex)
      {
         log("Exception during listen: " + ex.toString());
      }
   }

   /**
    * The port after the colon matches the default listening port, so a device using both defaults
    * listens on the port its messages are addressed to.
    */
   private static final String DefaultMIDletMessageAddress = "+3300001:7500";
   private static final String DefaultMIDletServerPort = "7500";
   private static final String DefaultMIDletTextMessage = "Test message";

   /**
    * Attribute names looked up with getAppProperty in init. A missing attribute yields null, which
    * triggers the defaults above.
    */
   private static final String MIDletMessageAddressAttribute = "MIDlet-Message-Address";
   private static final String MIDletServerPortAttribute = "MIDlet-ServerPort";
   private static final String MIDletMessageTextBodyAttribute = "MIDlet-Message-Text-Body";
   private static final String MIDletBinaryMessageBodyFileAttribute = "MIDlet-Binary-Message-Body-File";
}
