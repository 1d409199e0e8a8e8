// Stand-in for TDLib's TdApi (the Telegram client library and its service), which no registry
// serves: only the classes and fields this app uses. Client.java beside it does the work.
package org.drinkless.tdlib;

public class TdApi {
    /**
     * Unlike TDLib's TdApi.Object, this class has no getConstructor method and no toString
     * override, so objects print with Java's default text.
     */
    public abstract static class Object {
    }

    public abstract static class Function<R extends Object> extends Object {
    }

    public static class Error extends Object {
        public int code;
        public String message;

        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    public static class Ok extends Object {
    }

    public static class SetLogVerbosityLevel extends Function<Ok> {
        public int newVerbosityLevel;

        public SetLogVerbosityLevel(int newVerbosityLevel) {
            this.newVerbosityLevel = newVerbosityLevel;
        }
    }

    public static class SetTdlibParameters extends Function<Ok> {
        public boolean useTestDc;
        public String databaseDirectory;
        public String filesDirectory;
        public boolean useMessageDatabase;
        public boolean useSecretChats;
        public int apiId;
        public String apiHash;
        public String systemLanguageCode;
        public String deviceModel;
        public String applicationVersion;
    }

    public abstract static class AuthorizationState extends Object {
    }

    public static class AuthorizationStateWaitTdlibParameters extends AuthorizationState {
    }

    public static class AuthorizationStateWaitPhoneNumber extends AuthorizationState {
    }

    /**
     * TDLib's authorizationStateWaitCode carries codeInfo on how the code was sent; this one
     * carries nothing.
     */
    public static class AuthorizationStateWaitCode extends AuthorizationState {
    }

    public static class AuthorizationStateWaitPassword extends AuthorizationState {
        public String passwordHint;

        public AuthorizationStateWaitPassword(String passwordHint) {
            this.passwordHint = passwordHint;
        }
    }

    public static class AuthorizationStateReady extends AuthorizationState {
    }

    public static class AuthorizationStateClosing extends AuthorizationState {
    }

    public static class AuthorizationStateClosed extends AuthorizationState {
    }

    public static class UpdateAuthorizationState extends Object {
        public AuthorizationState authorizationState;

        public UpdateAuthorizationState(AuthorizationState authorizationState) {
            this.authorizationState = authorizationState;
        }
    }

    public static class PhoneNumberAuthenticationSettings extends Object {
        public boolean allowFlashCall;
        public boolean allowMissedCall;
        public boolean isCurrentPhoneNumber;
    }

    public static class SetAuthenticationPhoneNumber extends Function<Ok> {
        public String phoneNumber;
        public PhoneNumberAuthenticationSettings settings;

        public SetAuthenticationPhoneNumber(String phoneNumber, PhoneNumberAuthenticationSettings settings) {
            this.phoneNumber = phoneNumber;
            this.settings = settings;
        }
    }

    public static class CheckAuthenticationCode extends Function<Ok> {
        public String code;

        public CheckAuthenticationCode(String code) {
            this.code = code;
        }
    }

    public static class CheckAuthenticationPassword extends Function<Ok> {
        public String password;

        public CheckAuthenticationPassword(String password) {
            this.password = password;
        }
    }

    public static class LogOut extends Function<Ok> {
    }

    public static class Close extends Function<Ok> {
    }

    public static class GetMe extends Function<User> {
    }

    public static class Usernames extends Object {
        public String[] activeUsernames;

        public Usernames(String[] activeUsernames) {
            this.activeUsernames = activeUsernames;
        }
    }

    public static class User extends Object {
        public long id;
        public String firstName;
        public Usernames usernames;

        public User(long id, String firstName, Usernames usernames) {
            this.id = id;
            this.firstName = firstName;
            this.usernames = usernames;
        }
    }

    public static class CreatePrivateChat extends Function<Chat> {
        public long userId;
        public boolean force;

        public CreatePrivateChat(long userId, boolean force) {
            this.userId = userId;
            this.force = force;
        }
    }

    public static class Chat extends Object {
        public long id;

        public Chat(long id) {
            this.id = id;
        }
    }

    public abstract static class InputFile extends Object {
    }

    public static class InputFileLocal extends InputFile {
        public String path;

        public InputFileLocal(String path) {
            this.path = path;
        }
    }

    public static class InputThumbnail extends Object {
    }

    public static class TextEntity extends Object {
    }

    public static class FormattedText extends Object {
        public String text;
        public TextEntity[] entities;

        public FormattedText(String text, TextEntity[] entities) {
            this.text = text;
            this.entities = entities;
        }
    }

    public abstract static class InputMessageContent extends Object {
    }

    public static class InputMessageDocument extends InputMessageContent {
        public InputFile document;
        public InputThumbnail thumbnail;
        public boolean disableContentTypeDetection;
        public FormattedText caption;

        public InputMessageDocument(InputFile document, InputThumbnail thumbnail,
                boolean disableContentTypeDetection, FormattedText caption) {
            this.document = document;
            this.thumbnail = thumbnail;
            this.disableContentTypeDetection = disableContentTypeDetection;
            this.caption = caption;
        }
    }

    public static class SendMessage extends Function<Message> {
        public long chatId;
        public InputMessageContent inputMessageContent;
    }

    public static class LocalFile extends Object {
        public String path = "";
        public long downloadedSize;
        public boolean isDownloadingActive;
        public boolean isDownloadingCompleted;
    }

    public static class RemoteFile extends Object {
        public boolean isUploadingActive;
        public boolean isUploadingCompleted;
        public long uploadedSize;
    }

    public static class File extends Object {
        public int id;
        public long expectedSize;
        /**
         * local and remote start as empty objects here, and LocalFile.path starts as an empty
         * string. In TDLib's TdApi these fields stay null unless a constructor sets them.
         */
        public LocalFile local = new LocalFile();
        public RemoteFile remote = new RemoteFile();

        /**
         * TDLib's File has no two-argument constructor; its full constructor also takes size,
         * local and remote.
         */
        public File(int id, long expectedSize) {
            this.id = id;
            this.expectedSize = expectedSize;
        }
    }

    public static class Document extends Object {
        public String fileName;
        public File document;

        public Document(String fileName, File document) {
            this.fileName = fileName;
            this.document = document;
        }
    }

    public abstract static class MessageContent extends Object {
    }

    public static class MessageDocument extends MessageContent {
        public Document document;
        public FormattedText caption;

        public MessageDocument(Document document, FormattedText caption) {
            this.document = document;
            this.caption = caption;
        }
    }

    public static class Message extends Object {
        public long id;
        public long chatId;
        public int date;
        public MessageContent content;

        public Message(long id, long chatId, int date, MessageContent content) {
            this.id = id;
            this.chatId = chatId;
            this.date = date;
            this.content = content;
        }
    }

    public static class UpdateFile extends Object {
        public File file;

        public UpdateFile(File file) {
            this.file = file;
        }
    }

    public static class UpdateMessageSendSucceeded extends Object {
        public Message message;
        public long oldMessageId;

        public UpdateMessageSendSucceeded(Message message, long oldMessageId) {
            this.message = message;
            this.oldMessageId = oldMessageId;
        }
    }

    public static class UpdateMessageSendFailed extends Object {
        public Message message;
        public long oldMessageId;
        public Error error;

        public UpdateMessageSendFailed(Message message, long oldMessageId, Error error) {
            this.message = message;
            this.oldMessageId = oldMessageId;
            this.error = error;
        }
    }

    public abstract static class SearchMessagesFilter extends Object {
    }

    public static class SearchMessagesFilterDocument extends SearchMessagesFilter {
    }

    public static class SearchChatMessages extends Function<FoundChatMessages> {
        public long chatId;
        public String query;
        public long fromMessageId;
        public int offset;
        public int limit;
        public SearchMessagesFilter filter;
    }

    public static class FoundChatMessages extends Object {
        public Message[] messages;
        public long nextFromMessageId;

        public FoundChatMessages(Message[] messages, long nextFromMessageId) {
            this.messages = messages;
            this.nextFromMessageId = nextFromMessageId;
        }
    }

    public static class DeleteMessages extends Function<Ok> {
        public long chatId;
        public long[] messageIds;
        public boolean revoke;

        public DeleteMessages(long chatId, long[] messageIds, boolean revoke) {
            this.chatId = chatId;
            this.messageIds = messageIds;
            this.revoke = revoke;
        }
    }

    public static class DownloadFile extends Function<File> {
        public int fileId;
        public int priority;
        public boolean synchronous;
    }

    public static class GetFile extends Function<File> {
        public int fileId;

        public GetFile(int fileId) {
            this.fileId = fileId;
        }
    }
}
