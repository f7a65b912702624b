/*
 * Builds and sends localized HTML billing reminder emails about a space's subscription to a list
 * of users. sendEmailNotification resolves the sender, language and subject once, then sendEmail
 * renders a body for each recipient and hands a MimeMessage to MailService. The body comes from an
 * HTML template read once from the classpath and cached, into which the first and second body
 * parts, names, branding values and ${key} labels from the shared resource bundle are substituted.
 * The context string, such as trialEnding or hubPlanChanged, selects the subject and body keys.
 */
package io.melbetro.billing.service;

import io.melbetro.billing.utils.Utils;
import io.melbetro.portal.permlink.model.PermanentLinkObject;
import io.melbetro.portal.permlink.service.PermanentLinkService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.exoplatform.commons.utils.CommonsUtils;
import org.exoplatform.commons.utils.MailUtils;
import org.exoplatform.portal.branding.BrandingService;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.exoplatform.services.mail.MailService;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.User;
import org.exoplatform.services.organization.UserProfile;
import org.exoplatform.services.resources.ResourceBundleService;
import org.exoplatform.social.notification.LinkProviderUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SubscriptionEmailReminderService {

  private static final Log LOG                          = ExoLogger.getLogger(SubscriptionEmailReminderService.class);

  /**
   * Matches a ${key} label whose key has only letters, digits and dots; group 1 is the bare key
   * passed to the resource bundle.
   */
  private static final Pattern I18N_LABEL_PATTERN       = Pattern.compile("\\$\\{([a-zA-Z0-9\\.]+)\\}");

  /**
   * The $-prefixed names below are literal placeholders in the template, replaced by plain string
   * substitution rather than by regex.
   */
  private static final String USER_FULL_NAME_PARAM      = "$USER_FULL_NAME";

  private static final String RECIPIENT_FULL_NAME_PARAM = "$RECIPIENT_FULL_NAME";

  private static final String SITE_NAME_PARAM           = "$SITE_NAME";

  private static final String COMPANY_LINK_PARAM        = "$COMPANY_LINK";

  private static final String BODY_FIRST_PART_PARAM     = "$BODY_FIRST_PART";

  private static final String BODY_SECOND_PART_PARAM    = "$BODY_SECOND_PART";

  private static final String PRIMARY_COLOR_PARAM       = "$PRIMARY_COLOR";

  /**
   * Classpath resource path of the template, with a default when the property is unset.
   */
  @Value("${melbetro.billing.subscription.reminder.email.templatePath:assets/subscription-email-reminder.html}")
  @Getter
  @Setter
  private String             emailBodyPath;

  /**
   * Cached template text. It is null until getEmailBody first loads it, and a value set beforehand
   * is used instead of the file.
   */
  @Setter
  private String             emailBodyTemplate;

  @Autowired
  private MailService        mailService;

  @Autowired
  private OrganizationService            organizationService;

  @Autowired
  private ResourceBundleService          resourceBundleService;

  @Autowired
  private BrandingService                brandingService;

  @Autowired
  private PermanentLinkService permanentLinkService;

  /**
   * With a userName the email is sent as that user, using the user's address and language; with
   * null it falls back to the platform sender's address and name. Each recipient is sent
   * separately, and a failure for one, such as an unknown user name, is logged and skipped so the
   * rest still go out.
   */
  @SneakyThrows
  public void sendEmailNotification(String userName,
                                    List<String> recipients,
                                    long spaceId,
                                    String context) {
    String senderEmail = userName != null ? getUserMail(userName) : MailUtils.getSenderEmail();
    String senderFullName = userName != null ? getUserFullName(userName) : MailUtils.getSenderName();
    // Only the platform sender gets a display name: with sender name N and address M the header is
    // N<M>, while a user sender gets the bare address.
    String from = userName == null && senderFullName != null ? senderFullName + "<" + senderEmail + ">" : senderEmail;

    String lang = getUserLang(userName);
    // Subject and language come from the sender, so every recipient gets the same language.
    String subject = getEmailSubject(context, lang);

    for (String recipient : recipients) {
      try {
        sendEmail(from, userName, senderFullName, recipient, spaceId, context, lang, subject);
      } catch (Exception e) {
        LOG.warn("Unable to send email to {} , {}", recipient, e.getMessage());
      }
    }
  }

  private void sendEmail(String from,
                         String senderUserName,
                         String senderFullName,
                         String recipient,
                         long spaceId,
                         String context,
                         String lang,
                         String subject) throws Exception {
    // The recipient's name and address are looked up per recipient; an unknown one throws
    // IllegalArgumentException, which the caller's loop logs.
    String body = getEmailBody(senderUserName, senderFullName, getUserFullName(recipient), spaceId, context, lang);
    MimeMessage mimeMessage = new MimeMessage(mailService.getMailSession());
    mimeMessage.setFrom(from);
    mimeMessage.setRecipient(Message.RecipientType.TO, new InternetAddress(getUserMail(recipient)));
    // The subject is plain text, so HTML entities in the bundle string are decoded before it is
    // set.
    mimeMessage.setSubject(StringEscapeUtils.unescapeHtml4(subject), "UTF-8");
    mimeMessage.setSentDate(new Date());
    mimeMessage.setContent(body, "text/html; charset=utf-8");
    mailService.sendMessage(mimeMessage);
  }

  private String getEmailBody(String username,
                              String userFullName,
                              String recipientFullName,
                              long spaceId,
                              String context,
                              String lang) {
    // The body parts are inserted before the other placeholders and the ${key} pass runs last, so
    // placeholders or labels carried inside the inserted parts are resolved too. Names are
    // HTML-escaped, while bundle texts, the company name and the color go in as they are.
    String content = getEmailBody();
    content = content.replace(BODY_FIRST_PART_PARAM, getBodyFirstPart(username, userFullName, spaceId, context, lang));
    content = content.replace(BODY_SECOND_PART_PARAM, getBodySecondPart(spaceId, context, lang));
    content = content.replace(USER_FULL_NAME_PARAM, StringEscapeUtils.escapeHtml4(userFullName));
    content = content.replace(RECIPIENT_FULL_NAME_PARAM, StringEscapeUtils.escapeHtml4(recipientFullName));
    content = content.replace(SITE_NAME_PARAM, brandingService.getCompanyName());
    content = content.replace(COMPANY_LINK_PARAM, LinkProviderUtils.getBaseUrl());
    // String.replace throws NullPointerException if the theme has no primaryColor entry.
    content = content.replace(PRIMARY_COLOR_PARAM, brandingService.getThemeStyle().get("primaryColor"));
    content = replaceI18nKey(content, lang);
    return content;
  }

  @SneakyThrows
  private String getEmailBody() {
    if (emailBodyTemplate == null) {
      try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(emailBodyPath)) {
        emailBodyTemplate = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
      }
    }
    return emailBodyTemplate;
  }

  /**
   * Throws IllegalArgumentException for an unknown user name instead of returning null.
   */
  private String getUserMail(String userName) throws Exception {
    User user = organizationService.getUserHandler().findUserByName(userName);
    if (user == null) {
      throw new IllegalArgumentException();
    }
    return user.getEmail();
  }

  private String getUserFullName(String userName) throws Exception {
    User user = organizationService.getUserHandler().findUserByName(userName);
    if (user == null) {
      throw new IllegalArgumentException();
    }
    return user.getDisplayName();
  }

  /**
   * An unrecognized context gives an empty subject; a null context makes the switch throw
   * NullPointerException.
   */
  private String getEmailSubject(String context, String lang) {
    Locale locale = LocaleUtils.toLocale(lang);
    switch (context) {
    case "trialEnding":
      return resourceBundleService.getSharedString("Notification.subject.billing.subscription.trialEnding", locale);
    case "subscriptionRenewal":
      return resourceBundleService.getSharedString("Notification.subject.billing.subscription.renewal", locale);
    case "trialExpired":
      return resourceBundleService.getSharedString("Notification.subject.billing.subscription.trialExpired", locale);
    case "subscriptionPastDue":
      return resourceBundleService.getSharedString("Notification.subject.billing.subscription.pastDue", locale);
    case "maxOfUsersExceeded":
      return resourceBundleService.getSharedString("Notification.subject.billing.hub.maxOfUsersExceeded", locale);
    case "hubPlanChanged":
      return resourceBundleService.getSharedString("Notification.subject.billing.hub.planChanged", locale);
    case "subscriptionCanceled":
      return resourceBundleService.getSharedString("Notification.subject.billing.hub.subscriptionCanceled", locale);
    default:
      return "";
    }
  }

  /**
   * A blank context yields an empty first part, and the cancel message has two wordings depending
   * on whether a user triggered it. In system-triggered text {0} is the space link. In
   * user-triggered text {0} is the sender's profile link and {1}, when present, is the space link.
   */
  private String getBodyFirstPart(String username, String userFullName, long spaceId, String context, String lang) {

    if (StringUtils.isBlank(context)) {
      return "";
    }
    Locale locale = LocaleUtils.toLocale(lang);
    boolean userTriggered = username != null;
    String contentKey = switch (context) {
      case "hubPlanChanged" -> "Notification.body.firstPart.hub.planChanged";
      case "subscriptionCanceled" ->
          userTriggered ? "Notification.body.subscription.cancelled.userTriggered"
                        : "Notification.body.subscription.cancelled.systemTriggered";
      case "subscriptionRenewal" -> "Notification.body.subscription.renewal";
      case "trialEnding" -> "Notification.body.subscription.trialEnding";
      case "trialExpired" -> "Notification.body.subscription.trialExpired";
      case "subscriptionPastDue" -> "Notification.body.subscription.pastDue";
      case "maxOfUsersExceeded" -> "Notification.body.firstPart.hub.maxOfUsersExceeded";
      default -> "";
     };

    String content = resourceBundleService.getSharedString(contentKey, locale);
    if (!userTriggered) {
      return content.replace("{0}", getSpaceFullLink(spaceId, null, null, null));
    }

    content = content.replace("{0}", getSenderFullNameLink(username, userFullName));
    content = content.contains("{1}") ? content.replace("{1}", getSpaceFullLink(spaceId, null, null, null)) : content;
    return content;
  }

  /**
   * Trial-ending and renewal reminders point to the space's settings application, labelled by
   * Notification.body.subscription.settings, while other contexts point to the space home. The
   * chosen text's {0} receives that link, and an unknown context gives an empty second part.
   */
  private String getBodySecondPart(long spaceId, String context, String lang) {
    String linkPart = "";
    if (context.equalsIgnoreCase("trialEnding") || context.equalsIgnoreCase("subscriptionRenewal")) {
      linkPart = getSpaceFullLink(spaceId, "settings", "Notification.body.subscription.settings", lang);
    } else {
      linkPart = getSpaceFullLink(spaceId, null, "Notification.body.subscription.homeAccess", lang);
    }
    Locale locale = LocaleUtils.toLocale(lang);
    String bodySecondPart = "";
    switch (context) {

    case "trialEnding":
    case "subscriptionRenewal":
      bodySecondPart = resourceBundleService.getSharedString("Notification.body.subscription.manage", locale);
      break;
    case "trialExpired":
    case "subscriptionPastDue":
      bodySecondPart = resourceBundleService.getSharedString("Notification.body.subscription.expiration.manage", locale);
      break;
    case "maxOfUsersExceeded":
      bodySecondPart = resourceBundleService.getSharedString("Notification.body.secondPart.hub.maxOfUsersExceeded", locale);
      break;
    case "hubPlanChanged":
      bodySecondPart = resourceBundleService.getSharedString("Notification.body.secondPart.planChanged", locale);
      break;
    case "subscriptionCanceled":
      bodySecondPart = resourceBundleService.getSharedString("Notification.body.secondPart.subscription.cancelled", locale);
      break;
    default:
      break;
    }

    return bodySecondPart.replace("{0}", linkPart);
  }

  /**
   * The display name is HTML-escaped inside a bold link to the user's profile redirect URL.
   */
  private String getSenderFullNameLink(String username, String userFullName) {
    String profileLink = LinkProviderUtils.getRedirectUrl("user", username);
    return "<strong><a target=\"_blank\" style=\"color: #2f5e92; text-decoration: none; font-family: 'HelveticaNeue Bold', Helvetica, Arial, sans-serif\" href=\"" + profileLink + "\">"
        + StringEscapeUtils.escapeHtml4(userFullName)
        + "</a></strong>";
  }

  /**
   * Falls back to the bundle's default language when there is no profile or no user.language
   * attribute.
   */
  private String getUserLang(String userName) throws Exception {
    UserProfile userProfile = organizationService.getUserProfileHandler().findUserProfileByName(userName);
    if (userProfile != null && userProfile.getAttribute("user.language") != null) {
      return userProfile.getAttribute("user.language");
    }
    return ResourceBundleService.DEFAULT_CROWDIN_LANGUAGE;
  }

  /**
   * Each match replaces every occurrence of that placeholder, so with ${a.b} appearing twice both
   * are filled on the first match. The matcher keeps scanning the unmodified original string, so
   * the second match looks the label up again but changes nothing.
   */
  private String replaceI18nKey(String content, String lang) {
    Matcher matcher = I18N_LABEL_PATTERN.matcher(content);
    while (matcher.find()) {
      String i18nKey = matcher.group(1);
      String label = resourceBundleService.getSharedString(i18nKey, LocaleUtils.toLocale(lang));
      content = content.replace(matcher.group(), label);
    }
    return content;
  }

  /**
   * Builds an absolute link by prefixing the current domain to the space's permanent link, adding
   * applicationUri as a parameter when one is given. The label is the bundle text for i18nKey, or
   * the HTML-escaped space display name when i18nKey is null.
   */
  private String getSpaceFullLink(long spaceId, String applicationUri, String i18nKey, String lang) {
    PermanentLinkObject object = new PermanentLinkObject("space", String.valueOf(spaceId));
    if(applicationUri != null){
      object.addParameter("applicationUri", applicationUri);
    }
    String spaceLink = CommonsUtils.getCurrentDomain() + permanentLinkService.getPermanentLink(object);
    String linkLabel = i18nKey != null ? resourceBundleService.getSharedString(i18nKey, LocaleUtils.toLocale(lang)) : StringEscapeUtils.escapeHtml4(Utils.getSpaceDisplayName(spaceId));
        return "<strong><a target=\"_blank\" "
        + "style=\"color: #2f5e92; text-decoration: none; font-family: 'HelveticaNeue Bold', Helvetica, Arial, sans-serif\" "
        + "href=\"" + spaceLink + "\">" + linkLabel + "</a></strong>";
  }
}
