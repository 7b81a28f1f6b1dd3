import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs WMASample in MicroEmulator's own launcher from the built descriptor, and works it as a user
 * would: the form's commands, the host's pause and resume, and SMS that reach its port.
 */
public class WMASampleTest
{
   /**
    * Every start reads this file, and descriptor() also uses it as the base for its edited copies.
    */
   private static final String SHIPPED = "target/WMASample.jad";
   /**
    * The Message field text that the shipped descriptor gives; once that attribute is removed, the
    * form shows "Test message" instead.
    */
   private static final String TEXT = "Hello from WMASample";

   private static Form start(String jad) throws InterruptedException
   {
      // The --rms memory option selects in-memory record storage. Passing null to shown accepts
      // the first screen that appears at all.
      Headless.main(new String[] {"--rms", "memory", jad});
      return shown(null);
   }

   /** Waits, with a bound, for the MIDlet to show a screen other than the previous one. */
   private static Form shown(Displayable previous) throws InterruptedException
   {
      // 50 tries of 100 ms allow about five seconds before the test fails.
      for (int i = 0; i < 50; i++)
      {
         Displayable screen = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
         // The comparison is by identity, so the resume test can pass the old form and wait for a
         // different one.
         if (screen != null && screen != previous)
         {
            // The cast assumes that the MIDlet shows only Forms; any other Displayable ends in a
            // ClassCastException.
            return (Form)screen;
         }
         Thread.sleep(100);
      }
      throw new AssertionError("no new screen shown");
   }

   /** The shipped descriptor, with what matches from replaced, as a new file. */
   private static String descriptor(String from, String to) throws Exception
   {
      String text = new String(Files.readAllBytes(Paths.get(SHIPPED)), "UTF-8");
      // replaceAll reads from as a regex and to as a replacement that may hold $1-style groups.
      // Each call overwrites the same target/changed.jad, and the returned relative path goes to
      // Headless.
      return Files.write(Paths.get("target/changed.jad"), text.replaceAll(from, to).getBytes("UTF-8")).toString();
   }

   private static Vector<?> commands(Displayable screen) throws Exception
   {
      // getCommands is not public, so it is reached through reflection. The Vector keeps the order
      // in which commands were added, and the first test checks that Send is at index 0 and Exit
      // at 1.
      Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
      getCommands.setAccessible(true);
      return (Vector<?>)getCommands.invoke(screen);
   }

   /** Fires the form's command as the emulator does when the user picks it. */
   private static void press(Form form, String label) throws Exception
   {
      // Every command with a matching label fires, not only the first; a label that matches
      // nothing does nothing, without any error.
      for (Object command : commands(form))
      {
         if (((Command)command).getLabel().equals(label))
         {
            // The send tests read the form right after this returns, without polling.
            MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command)command, form);
         }
      }
   }

   private static List<String> lines(Form form)
   {
      List<String> lines = new ArrayList<String>();
      for (int i = 0; i < form.size(); i++)
      {
         // A TextField gives its label and content with no separator, so "Address:" and
         // "+3300001:7500" become "Address:+3300001:7500". Every other item is cast to StringItem.
         lines.add(form.get(i) instanceof TextField
            ? form.get(i).getLabel() + ((TextField)form.get(i)).getString() : ((StringItem)form.get(i)).getText());
      }
      return lines;
   }

   /** Waits, with a bound, for a line that arrives on a thread of its own. */
   private static boolean shows(Form form, String line) throws InterruptedException
   {
      // Up to 30 waits of 100 ms, about three seconds, so each assertFalse on shows always costs
      // the full wait.
      for (int i = 0; i < 30 && !lines(form).contains(line); i++)
      {
         Thread.sleep(100);
      }
      return lines(form).contains(line);
   }

   /** Sends a text from another phone to the MIDlet's port. */
   private static void sendToPort(String text) throws Exception
   {
      // The stub only makes a connection listen when its address starts with ":", so this sender
      // does not listen. It is never closed.
      MessageConnection phone = (MessageConnection)Connector.open("sms://+3300002:7500");
      // The stub routes by port alone, so the number here does not matter.
      TextMessage message = (TextMessage)phone.newMessage(MessageConnection.TEXT_MESSAGE, "sms://+3300001:7500");
      message.setPayloadText(text);
      phone.send(message);
   }

   @After
   public void destroy() throws Exception
   {
      // Skipped when Exit has already returned to the launcher.
      if (!(MIDletBridge.getCurrentMIDlet() instanceof Launcher))
      {
         MIDletBridge.getMIDletAccess().destroyApp(true);
      }
   }

   @Test
   public void startShowsTheFormFromTheDescriptor() throws Exception
   {
      Form form = start(SHIPPED);
      assertEquals("WMASample", form.getTitle());
      assertEquals(Arrays.asList("Address:+3300001:7500", "Message:" + TEXT), lines(form));
      assertEquals("Send", ((Command)commands(form).get(0)).getLabel());
      assertEquals("Exit", ((Command)commands(form).get(1)).getLabel());
   }

   @Test
   public void startWithoutTheAttributesTakesTheDefaults() throws Exception
   {
      // The regex deletes every line that starts with MIDlet-Message, MIDlet-ServerPort or
      // MIDlet-Binary, up to and including its newline.
      Form form = start(descriptor("MIDlet-(Message|ServerPort|Binary).*\n", ""));
      assertEquals(Arrays.asList("Address:+3300001:7500", "Message:Test message"), lines(form));
   }

   @Test
   public void startFitsTheFieldsToALongerAddressAndText() throws Exception
   {
      // 436 copies of "x".
      String text = String.join("", Collections.nCopies(436, "x"));
      // Swaps the number before :7500, keeps the next line and the following one up to "Body: "
      // through $1, and replaces the rest of that line with the long text.
      Form form = start(descriptor("\\+3300001:7500\n(.*\n.*Body: ).*", "+123456789012345:7500\n$1" + text));
      assertEquals(Arrays.asList("Address:+123456789012345:7500", "Message:" + text), lines(form));
   }

   @Test
   public void sendSendsTheMessageField() throws Exception
   {
      Form form = start(SHIPPED);
      ((TextField)form.get(1)).setString("Typed text");
      press(form, "Send");
      assertTrue(lines(form).contains("Text Message sent: Typed text"));
   }

   @Test
   public void sendToAnEmptyAddressFails() throws Exception
   {
      Form form = start(SHIPPED);
      ((TextField)form.get(0)).setString("");
      press(form, "Send");
      // Index 2 is the first line after the two fields. The stub's send throws
      // IllegalArgumentException when no number precedes the port.
      assertTrue(lines(form).get(2).startsWith("Exception: java.lang.IllegalArgumentException: "));
      assertFalse(shows(form, "Text Message received: " + TEXT));
   }

   @Test
   public void sendSendsTheBinaryFile() throws Exception
   {
      Form form = start(SHIPPED);
      press(form, "Send");
      // 32 is the length of the binary payload, which the descriptor names as /message.bin.
      assertTrue(lines(form).contains("Binary Message sent: 32 bytes."));
   }

   @Test
   public void aMissingBinaryFileIsReportedAndTheTextSentAlone() throws Exception
   {
      PrintStream out = System.out;
      ByteArrayOutputStream console = new ByteArrayOutputStream();
      // Console output is captured only while the MIDlet starts. The stream flushes on its own,
      // and it is restored before the asserts, so a failure prints normally.
      System.setOut(new PrintStream(console, true));
      Form form = start(descriptor("/message.bin", "/missing.bin"));
      System.setOut(out);
      assertTrue(console.toString().contains("Resource file /missing.bin not found in the JAR file."));
      press(form, "Send");
      assertTrue(lines(form).contains("Text Message sent: " + TEXT));
      assertFalse(lines(form).toString().contains("Binary Message sent"));
   }

   @Test
   public void whatIsSentToTheOwnPortIsReceived() throws Exception
   {
      Form form = start(SHIPPED);
      // The shipped address uses port 7500, where the MIDlet also listens, so its own messages
      // come back; they arrive on another thread, hence shows.
      press(form, "Send");
      assertTrue(shows(form, "Text Message received: " + TEXT));
      assertTrue(shows(form, "Binary Message received: 32 bytes."));
   }

   @Test
   public void exitClosesTheConnectionAndGoesBackToTheLauncher() throws Exception
   {
      Form form = start(SHIPPED);
      press(form, "Exit");
      assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
      // Once the MIDlet's connection is closed, nothing listens on 7500 and the stub drops the
      // message.
      sendToPort("after exit");
      assertFalse(shows(form, "Text Message received: after exit"));
   }

   @Test
   public void pauseStopsListeningAndResumeListensOnANewForm() throws Exception
   {
      Form form = start(SHIPPED);
      MIDletBridge.getMIDletAccess().pauseApp();
      sendToPort("while paused");
      assertFalse(shows(form, "Text Message received: while paused"));
      MIDletBridge.getMIDletAccess().startApp();
      // Waits for a screen other than the old form, which shows that resuming builds a new one.
      Form resumed = shown(form);
      sendToPort("after resume");
      assertTrue(shows(resumed, "Text Message received: after resume"));
   }
}
