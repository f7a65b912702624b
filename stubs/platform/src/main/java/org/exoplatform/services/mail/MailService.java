// Stand-in for the portal platform that hosts the billing addon: a plain in-memory replacement.
package org.exoplatform.services.mail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;

/**
 * Sends no mail: each message is written as an .eml file into a folder.
 */
public class MailService {

  private static final Log LOG     = ExoLogger.getLogger(MailService.class);

  private final Session    session = Session.getInstance(new Properties());

  private final File       folder;

  private final AtomicLong count   = new AtomicLong();

  public MailService(String folder) {
    this.folder = new File(folder);
  }

  public Session getMailSession() {
    return session;
  }

  public void sendMessage(MimeMessage message) throws Exception {
    folder.mkdirs();
    File file = new File(folder, System.currentTimeMillis() + "-" + count.incrementAndGet() + ".eml");
    message.saveChanges();
    try (OutputStream outputStream = new FileOutputStream(file)) {
      message.writeTo(outputStream);
    }
    LOG.info("Mail to {} with subject '{}' written to {}",
             Arrays.toString(message.getAllRecipients()),
             message.getSubject(),
             file.getAbsolutePath());
  }
}
