/*
 * Sends a message as a plain-text e-mail over SMTP to the addresses in a mailto URI. send collects
 * the subject, recipients, body, optional attachment, from and reply-to, taking each first from
 * the message's target config and otherwise from the URI's query string. It hands them to the
 * public sendMail, which reads the mail server URI from the configuration repository and derives
 * host, port, credentials, SSL/STARTTLS and sender from it. The private static sendMail then
 * builds the MIME message and sends it through Transport, and each call of the public sendMail is
 * written to the message log.
 */
package fi.valnotia.basics.spring.messaging.sender;

import fi.valnotia.basics.spring.common.ConfigurationRepository;
import fi.valnotia.basics.spring.log.MessageLogService;
import fi.valnotia.basics.spring.log.entity.MessageLog;
import fi.valnotia.basics.spring.messaging.SendResult;
import fi.valnotia.basics.spring.messaging.entity.Message;
import fi.valnotia.basics.spring.messaging.util.SendUtils;
import fi.valnotia.utils.OptionalUtils;
import fi.valnotia.utils.UriUtils;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.Authenticator;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SmtpSender implements Sender {
    private static final Logger LOG = LoggerFactory.getLogger(SmtpSender.class);

    private static final String MAIL_SERVER_URI = "MailServerUri";

    private static final String PROPERTY_ATTACHMENT_NAME = "AttachmentName";
    private static final String PROPERTY_BODY = "Body";
    private static final String PROPERTY_FROM = "From";
    private static final String PROPERTY_REPLY_TO = "ReplyTo";
    private static final String PROPERTY_SUBJECT = "Subject";

    /**
     * Used when neither the target config nor the server URI gives a parsable sender; a bad
     * literal fails class initialisation through the IllegalStateException below.
     */
    private static final InternetAddress DEFAULT_FROM;
    static {
        InternetAddress address = null;
        try {
            address = new InternetAddress("DONT_RESPOND@mail.example");
        } catch (AddressException e) {
            LOG.error("Could not initialize default from address");
            throw new IllegalStateException(e);
        }
        DEFAULT_FROM = address;
    }

    private final ConfigurationRepository configurationRepository;
    private final MessageLogService messageLogService;

    @Autowired
    public SmtpSender(ConfigurationRepository configurationRepository, MessageLogService messageLogService) {
        this.configurationRepository = configurationRepository;
        this.messageLogService = messageLogService;
    }

    /**
     * Only IOException becomes an error result; runtime exceptions, such as the
     * IllegalArgumentException for a missing subject, leave send as they are.
     */
    @Override
    public SendResult send(final Message message, URI uri) {
        try {
            String subject = getSubject(message, uri);
            List<String> recipients = listRecipients(uri);
            List<EmailAttachment> attachments = createAttachments(message);
            String mailBody = createMailBody(message, uri);
            String from = message.getMessageTargetConfig().getProperty(PROPERTY_FROM).orElse(null);
            // A single Reply-To address at most; when the property is absent null is passed and no
            // Reply-To header is set.
            List<String> replyTo = message.getMessageTargetConfig().getProperty(PROPERTY_REPLY_TO).map(Collections::singletonList).orElse(null);

            sendMail(message.getMessageType(), subject, mailBody, recipients, from, replyTo, attachments);
            return SendResult.success();
        } catch (IOException e) {
            LOG.warn("Failed sending mail", e);
            return SendResult.error("Failed sending mail: %s", e.getMessage());
        }
    }

    /**
     * orElse evaluates getQueryParameter even when the Body property is set. A body from either
     * source gets its tags replaced; only when neither gives one is the raw message data read as
     * UTF-8 and used without tag replacement.
     */
    private static String createMailBody(final Message message, URI uri) throws IOException {
        String body = message.getMessageTargetConfig().getProperty(PROPERTY_BODY).orElse(getQueryParameter(uri, "body"));

        if (body != null) {
            body = SendUtils.replaceTags(body, message);
        }

        if (body == null) {
            body = IOUtils.toString(new InputStreamReader(message.getDataStream(), StandardCharsets.UTF_8));
        }
        return body;
    }

    /**
     * Works on the raw URI string, so the addresses are not URL-decoded:
     * "mailto:a@x,b@y?subject=Hi#f" drops the scheme, query and fragment and yields ["a@x",
     * "b@y"].
     */
    private static List<String> listRecipients(URI uri) {
        String schemeSpecificPart = uri.toString().replaceAll("^mailto:", "").replaceAll("\\?.*", "").replaceAll("#.*", "");
        return Arrays.asList(schemeSpecificPart.split(","));
    }

    /**
     * The Subject property wins over the subject query parameter; with neither present the send
     * cannot proceed.
     */
    private static String getSubject(Message message, URI uri) throws IllegalArgumentException {
        String subject = message.getMessageTargetConfig().getProperty(PROPERTY_SUBJECT).orElse(getQueryParameter(uri, "subject"));

        if (subject == null) {
            throw new IllegalArgumentException("Required query parameter 'subject' not set");
        }

        return SendUtils.replaceTags(subject, message);
    }

    /**
     * Yields at most one attachment, and only when AttachmentName is configured; its content is
     * the whole data stream from SendUtils.createDataStream, buffered in memory, and its file name
     * is the tag-replaced property value.
     */
    private static List<EmailAttachment> createAttachments(final Message message) throws IOException {
        Optional<String> name = message.getMessageTargetConfig().getProperty(PROPERTY_ATTACHMENT_NAME);

        if (!name.isPresent()) {
            return Collections.emptyList();
        }

        String attachmentName = SendUtils.replaceTags(name.get(), message);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try (InputStream in = SendUtils.createDataStream(message)) {
            IOUtils.copy(in, bout);
        }

        return Collections.singletonList(new EmailAttachment(bout.toByteArray(), attachmentName));
    }

    /**
     * Returns the URL-decoded value of the first name=value pair in the query, or null when the
     * pair is absent; name goes into the regex unquoted, so it must not hold regex metacharacters.
     */
    private static String getQueryParameter(URI uri, String name) {
        // Keep only the part between '?' and '#'
        String query = uri.toString().replaceAll("[^?]*(?:[?]([^#]*))?.*", "$1");

        // Example: for "mailto:a@x?subject=Hi%20there&body=x#f" the query is
        // "subject=Hi%20there&body=x", this pattern captures "Hi%20there" and decoding gives "Hi
        // there". A URI without '?' leaves group 1 unmatched, so the query becomes empty and
        // nothing is found.
        Pattern pattern = Pattern.compile("(?:^|&)" + name + "=([^&]*)");
        Matcher matcher = pattern.matcher(query);

        if (matcher.find()) {
            try {
                return URLDecoder.decode(matcher.group(1), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("BUG! UTF-8 not supported?", e);
            }
        }

        return null;
    }

    /**
     * The finally block logs the attempt even on early return or failure, with status OK, NO
     * RECIPIENTS or FAIL, and the server URI without its user info. A MessagingException is
     * wrapped in an IOException. Runtime exceptions are rethrown unchanged.
     */
    public void sendMail(final String messageType, final String subject, final String message, final List<String> recipients, final String from, final List<String> replyTo, final List<EmailAttachment> emailAttachments) throws IOException {
        // startTime and the status defaults are set before the try so that the finally block can
        // log them on every path.
        LocalDateTime startTime = LocalDateTime.now();
        String statusCode = "OK";
        String statusMessage = "OK";
        URI uri = null;

        try {
            // A missing server URI is a runtime exception, so it is logged as FAIL with "?" as the
            // URI.
            uri = configurationRepository.getUri(MAIL_SERVER_URI).orElseThrow(() -> new IllegalStateException("MailServerUri not configured, "));

            InternetAddress[] recipientAddresses = convert(recipients);
            // convert skips addresses that fail to parse, so a list of only invalid addresses also
            // ends here as NO RECIPIENTS.
            if (recipientAddresses.length == 0) {
                LOG.warn("No recipients for mail, not sending");
                statusMessage = "No recipients defined";
                statusCode = "NO RECIPIENTS";
                return;
            }

            InternetAddress[] replyToAddresses = convert(replyTo);

            String user = UriUtils.getUserName(uri);
            String password = UriUtils.getPassword(uri);
            String host = uri.getHost();
            // SMTP's standard port 25 applies when the server URI gives none.
            int port = uri.getPort() == -1 ? 25 : uri.getPort();
            InternetAddress fromAddress = inferFromAddress(from, uri);
            boolean sslEnabled = UriUtils.getFragmentParameter(uri, "ssl").map(Boolean::parseBoolean).orElse(false);
            boolean startTlsEnabled = UriUtils.getFragmentParameter(uri, "tls").map(Boolean::parseBoolean).orElse(false);

            sendMail(host, port, user, password, sslEnabled, startTlsEnabled, subject, message, fromAddress, replyToAddresses, emailAttachments, recipientAddresses);

        } catch (MessagingException e) {
            statusCode = "FAIL";
            statusMessage = e.toString();
            throw new IOException("Failed sending mail", e);
        } catch (RuntimeException e) {
            statusCode = "FAIL";
            statusMessage = e.toString();
            throw e;
        } finally {
            messageLogService.logMessage(startTime, messageType,
                    "smtp", uri == null ? "?" : uri.toString().replaceFirst("//[^/?#]*@", "//"),
                    messageLogService.getApplicationName(), uri == null ? "?" : uri.getHost(),
                    MessageLog.Direction.OUTBOUND, message, null, null, null,
                    statusCode, statusMessage);
        }
    }

    /**
     * The explicit from value is listed before the server URI's from fragment parameter;
     * candidates that fail to parse turn into null and are filtered out, and DEFAULT_FROM is used
     * when none remains.
     */
    private static InternetAddress inferFromAddress(String from, URI uri) {
        return OptionalUtils.stream(
                        Optional.ofNullable(from),
                        UriUtils.getFragmentParameter(uri, "from")
                )
                .map(SmtpSender::convert)
                .filter(Objects::nonNull)
                .findFirst().orElse(DEFAULT_FROM);
    }

    /**
     * Returns null both for null input and for an address that does not parse, since the list
     * version drops invalid entries.
     */
    private static InternetAddress convert(String address) {
        if (address == null) {
            return null;
        }
        InternetAddress[] converted = convert(Collections.singletonList(address));
        return converted.length >= 1 ? converted[0] : null;
    }

    /**
     * Null or empty input gives an empty array; invalid entries are logged and skipped, so the
     * result can be shorter than the input.
     */
    private static InternetAddress[] convert(List<String> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return new InternetAddress[0];
        }
        List<InternetAddress> results = new ArrayList<>(addresses.size());
        for (String address : addresses) {
            try {
                results.add(new InternetAddress(address));
            } catch (AddressException e) {
                LOG.warn("Invalid address");
            }
        }
        return results.toArray(new InternetAddress[results.size()]);
    }

    private static void sendMail(String host, int port, final String user, final String password, boolean sendSSL, boolean startTLS, final String subject, String message,
                                InternetAddress from, InternetAddress[] replyToAddresses, List<EmailAttachment> emailAttachments, InternetAddress... recipients) throws MessagingException {
        // A copy per send, so that one mail's settings neither reach the system properties nor
        // later sends.
        Properties properties = new Properties(System.getProperties());

        properties.setProperty("mail.smtp.host", host);
        properties.setProperty("mail.smtp.starttls.enable", Boolean.toString(startTLS));
        // An empty user name is treated like no user name at all.
        if (user != null && user.length() > 0) {
            properties.setProperty("mail.smtp.user", user);
        }
        properties.setProperty("mail.smtp.port", String.valueOf(port));
        // SMTP authentication is switched on only by a non-empty password, and only then is an
        // Authenticator attached to the session below.
        if (password != null && password.length() > 0) {
            properties.setProperty("mail.smtp.auth", "true");
        }
        // Implicit SSL: the socket is opened through the SSL factory on the same port, and
        // fallback=false keeps it from retrying over plain sockets.
        if (sendSSL) {
            properties.setProperty("mail.smtp.socketFactory.port", String.valueOf(port));
            properties.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            properties.setProperty("mail.smtp.socketFactory.fallback", "false");
        }

        Session mailSession = password != null && password.length() > 0 ?
                Session.getInstance(properties, new SimpleAuthenticator(user, password)) :
                Session.getInstance(properties);

        MimeMessage mail = new MimeMessage(mailSession);

        if (replyToAddresses != null && replyToAddresses.length > 0) {
            mail.setReplyTo(replyToAddresses);
        }

        if (from != null) {
            mail.setFrom(from);
        }

        mail.setRecipients(jakarta.mail.Message.RecipientType.TO, recipients);

        mail.setSubject(subject);

        // The text part is added first, so the body always precedes any attachments.
        MimeMultipart mp = new MimeMultipart();

        MimeBodyPart messagePart = new MimeBodyPart();
        mp.addBodyPart(messagePart);

        messagePart.setText(message, "utf-8");
        // These headers are set after setText so that they are the ones the text part keeps.
        messagePart.setHeader("Content-Type", "text/plain; charset=\"utf-8\"");
        messagePart.setHeader("Content-Transfer-Encoding", "quoted-printable");

        for (EmailAttachment emailAttachment : emailAttachments) {
            addAttachmentToEmail(emailAttachment, mp);
        }

        mail.setContent(mp);

        mail.setSentDate(new Date());
        Transport.send(mail);
    }

    /**
     * Any failure is rethrown as IllegalArgumentException, a runtime exception, so the public
     * sendMail logs it as FAIL and passes it on unchanged.
     */
    private static void addAttachmentToEmail(EmailAttachment emailAttachment, MimeMultipart mp) {
        try {
            MimeBodyPart attachement = new MimeBodyPart();

            DataSource source = new ByteArrayDataSource(emailAttachment.getData(), "APPLICATION/OCTET-STREAM");
            attachement.setDataHandler(new DataHandler(source));
            attachement.setFileName(emailAttachment.getFilename());

            mp.addBodyPart(attachement);
        } catch (Exception e) {
            throw new IllegalArgumentException("FAILED to add attachment to email", e);
        }
    }

    /**
     * Hands the session the fixed user and password given at construction whenever the server asks
     * for authentication.
     */
    private static class SimpleAuthenticator extends Authenticator {

        private final String user;
        private final String password;

        public SimpleAuthenticator(String user, String password) {
            this.user = user;
            this.password = password;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(user, password);
        }
    }

    /**
     * Holds the attachment bytes as given, without copying them.
     */
    private static class EmailAttachment {
        private final byte[] data;
        private final String filename;

        public EmailAttachment(byte[] bytes, String filename) {
            this.data = bytes;
            this.filename = filename;
        }

        public byte[] getData() {
            return data;
        }

        public String getFilename() {
            return filename;
        }
    }

    /**
     * The mailto scheme matches the URI form that listRecipients and getQueryParameter parse.
     */
    @Override
    public Set<String> getSupportedProtocols() {
        return Set.of("mailto");
    }
}
