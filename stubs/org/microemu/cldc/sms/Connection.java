/*
 * Stand-in for the phone's SMS radio, not a real network: the SMS network of this one emulator.
 * MicroEmulator opens sms:// URLs with this class; earlier on the class path, it replaces the empty
 * placeholder of microemu-jsr-120. A message sent to sms://NUMBER:PORT reaches the connection that
 * listens on PORT here (sms://:PORT), whatever the number; where none listens, it is lost.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection
{
   private static final String PREFIX = "sms://";

   private static final Map<String, Connection> listening = new HashMap<>();

   private final LinkedList<Message> waiting = new LinkedList<>();

   private String port;

   private MessageListener listener;

   public javax.microedition.io.Connection open(String name) throws IOException
   {
      String address = name.substring(PREFIX.length());
      if (address.startsWith(":"))
      {
         port = address.substring(1);
         synchronized (listening)
         {
            listening.put(port, this);
         }
      }
      return this;
   }

   public Message newMessage(String type)
   {
      return newMessage(type, null);
   }

   public Message newMessage(String type, String address)
   {
      SmsMessage message;
      if (TEXT_MESSAGE.equals(type))
      {
         message = new Text();
      }
      else if (BINARY_MESSAGE.equals(type))
      {
         message = new Binary();
      }
      else
      {
         throw new IllegalArgumentException("unknown message type " + type);
      }
      message.setAddress(address);
      return message;
   }

   public int numberOfSegments(Message message)
   {
      // Always 1 here, whatever the payload length, unlike JSR 120, where the count depends on the
      // message's size.
      return 1;
   }

   public synchronized Message receive() throws IOException
   {
      while (waiting.isEmpty())
      {
         try
         {
            wait();
         }
         catch (InterruptedException e)
         {
            throw new InterruptedIOException();
         }
      }
      return waiting.removeFirst();
   }

   public void send(Message message) throws IOException
   {
      String address = message.getAddress().substring(PREFIX.length());
      int colon = address.indexOf(':');
      if (colon == 0 || address.length() == 0)
      {
         throw new IllegalArgumentException("no number in " + message.getAddress());
      }
      Connection to;
      synchronized (listening)
      {
         to = colon < 0 ? null : listening.get(address.substring(colon + 1));
      }
      if (to != null)
      {
         // The receiver gets the very object that was sent, so its getAddress gives the
         // destination. In JSR 120 a received message's address is the sender's.
         to.deliver(message);
      }
   }

   private void deliver(Message message)
   {
      synchronized (this)
      {
         waiting.add(message);
         notifyAll();
      }
      MessageListener notified = listener;
      if (notified != null)
      {
         new Thread(() -> notified.notifyIncomingMessage(this)).start();
      }
   }

   public void setMessageListener(MessageListener listener)
   {
      this.listener = listener;
   }

   public void close()
   {
      synchronized (listening)
      {
         listening.remove(port, this);
      }
   }

   private static class SmsMessage implements Message
   {
      private String address;

      public String getAddress()
      {
         return address;
      }

      public void setAddress(String address)
      {
         this.address = address;
      }

      public Date getTimestamp()
      {
         return null;
      }
   }

   private static class Text extends SmsMessage implements TextMessage
   {
      private String text;

      public String getPayloadText()
      {
         return text;
      }

      public void setPayloadText(String text)
      {
         this.text = text;
      }
   }

   private static class Binary extends SmsMessage implements BinaryMessage
   {
      private byte[] data;

      public byte[] getPayloadData()
      {
         return data;
      }

      public void setPayloadData(byte[] data)
      {
         this.data = data;
      }
   }
}
