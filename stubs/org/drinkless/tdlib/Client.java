// Stand-in for TDLib's Client together with the Telegram service behind it; no registry serves
// TDLib. It keeps one account's Saved Messages on this machine, in the folder named by the system
// property "tdlib.standin.dir" or the environment variable TDLIB_STANDIN_DIR (default:
// <java.io.tmpdir>/tdlib-standin), so they outlive a logout and an app restart. A login code is
// "sent" by writing it to login_code.txt in that folder and to the log. A two-step password is set
// with "tdlib.standin.password" (hint: "tdlib.standin.passwordHint"); a code stops being accepted
// after "tdlib.standin.codeTtlSeconds" (default 300). As in TDLib, a message being sent has a
// temporary id until the service gives it its own, and a search page may hold fewer messages than
// asked for: at most "tdlib.standin.searchPageSize" (default 50). Results and updates arrive on the
// client's own thread; uploads and downloads take their course in steps on another.
package org.drinkless.tdlib;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Client {
    public interface ResultHandler {
        void onResult(TdApi.Object object);
    }

    public interface ExceptionHandler {
        void onException(Throwable e);
    }

    private static final int STEPS = 5;
    private static final long STEP_MILLIS = 60;
    private static final long LOCAL_ID_OFFSET = 1L << 40;

    private final ExecutorService delivery = Executors.newSingleThreadExecutor(Client::daemon);
    private final ExecutorService transfers = Executors.newSingleThreadExecutor(Client::daemon);
    private final ResultHandler updateHandler;
    private final Map<Integer, TdApi.File> downloads = new ConcurrentHashMap<>();
    private final Map<Long, Boolean> cancelled = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private java.io.File databaseDirectory;
    private java.io.File filesDirectory;
    private String pendingPhone;
    private String loginCode;
    private long codeSentAt;
    private String phone;
    private boolean ready;
    private boolean closed;

    private Client(ResultHandler updateHandler) {
        this.updateHandler = updateHandler;
        // The first update comes once the library has started, as TDLib's does: never before the
        // caller has stored the client that create returns.
        delivery.execute(() -> {
            try {
                Thread.sleep(STEP_MILLIS);
            } catch (InterruptedException ignored) {
            }
        });
        authState(new TdApi.AuthorizationStateWaitTdlibParameters());
    }

    /**
     * Both exception handlers are ignored here, so an exception thrown by a handler reaches
     * neither of them. TDLib passes such exceptions to updateExceptionHandler or
     * defaultExceptionHandler.
     */
    public static Client create(ResultHandler updateHandler, ExceptionHandler updateExceptionHandler,
            ExceptionHandler defaultExceptionHandler) {
        return new Client(updateHandler);
    }

    public static TdApi.Object execute(TdApi.Function<?> query) {
        // Only SetLogVerbosityLevel succeeds here, and its level is ignored. TDLib applies the
        // level and also runs other synchronous functions, such as getTextEntities.
        if (query instanceof TdApi.SetLogVerbosityLevel) return new TdApi.Ok();
        return new TdApi.Error(400, "Function can't be executed synchronously");
    }

    public void send(TdApi.Function<?> query, ResultHandler resultHandler) {
        delivery.execute(() -> {
            TdApi.Object result;
            try {
                result = closed ? new TdApi.Error(500, "Request aborted") : handle(query);
            } catch (IOException e) {
                result = new TdApi.Error(500, e.getMessage());
            }
            if (resultHandler != null) resultHandler.onResult(result);
        });
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "tdlib-standin");
        t.setDaemon(true);
        return t;
    }

    private void update(TdApi.Object update) {
        delivery.execute(() -> updateHandler.onResult(update));
    }

    private void authState(TdApi.AuthorizationState state) {
        update(new TdApi.UpdateAuthorizationState(state));
    }

    private static String setting(String property, String env, String fallback) {
        String value = System.getProperty(property);
        if (value == null) value = System.getenv(env);
        return value != null ? value : fallback;
    }

    static java.io.File root() {
        java.io.File dir = new java.io.File(setting("tdlib.standin.dir", "TDLIB_STANDIN_DIR",
                new java.io.File(System.getProperty("java.io.tmpdir"), "tdlib-standin").getPath()));
        dir.mkdirs();
        return dir;
    }

    private java.io.File sessionFile() {
        return new java.io.File(databaseDirectory, "session.properties");
    }

    private java.io.File savedMessages() {
        java.io.File dir = new java.io.File(root(), "account-" + phone);
        dir.mkdirs();
        return dir;
    }

    private long userId() {
        return Long.parseLong(phone.length() > 15 ? phone.substring(phone.length() - 15) : phone);
    }

    private TdApi.Object handle(TdApi.Function<?> query) throws IOException {
        if (query instanceof TdApi.SetTdlibParameters) return setParameters((TdApi.SetTdlibParameters) query);
        if (query instanceof TdApi.SetAuthenticationPhoneNumber) {
            return setPhone(((TdApi.SetAuthenticationPhoneNumber) query).phoneNumber);
        }
        if (query instanceof TdApi.CheckAuthenticationCode) {
            return checkCode(((TdApi.CheckAuthenticationCode) query).code);
        }
        if (query instanceof TdApi.CheckAuthenticationPassword) {
            return checkPassword(((TdApi.CheckAuthenticationPassword) query).password);
        }
        if (query instanceof TdApi.LogOut) {
            // Only the session file is removed here, and filesDirectory is left as it is. TDLib's
            // logOut destroys all local data and reports authorizationStateLoggingOut before
            // Closing.
            if (databaseDirectory != null) Files.deleteIfExists(sessionFile().toPath());
            ready = false;
            authState(new TdApi.AuthorizationStateClosing());
            close();
            return new TdApi.Ok();
        }
        if (query instanceof TdApi.Close) {
            // Close goes straight to authorizationStateClosed here, whereas TDLib's close reports
            // authorizationStateClosing first.
            close();
            return new TdApi.Ok();
        }
        if (!ready) return new TdApi.Error(401, "Unauthorized");
        if (query instanceof TdApi.GetMe) {
            String digits = phone.substring(Math.max(0, phone.length() - 4));
            // The name and username are built from the phone number here, not taken from the
            // account's profile as in TDLib's getMe.
            return new TdApi.User(userId(), "User " + digits,
                    new TdApi.Usernames(new String[] {"user" + phone}));
        }
        if (query instanceof TdApi.CreatePrivateChat) return new TdApi.Chat(((TdApi.CreatePrivateChat) query).userId);
        if (query instanceof TdApi.SendMessage) return sendMessage((TdApi.SendMessage) query);
        if (query instanceof TdApi.SearchChatMessages) return search((TdApi.SearchChatMessages) query);
        if (query instanceof TdApi.DeleteMessages) return delete((TdApi.DeleteMessages) query);
        if (query instanceof TdApi.DownloadFile) return download((TdApi.DownloadFile) query);
        if (query instanceof TdApi.GetFile) {
            // Only files passed to DownloadFile are known here, whereas TDLib's getFile returns
            // any file it knows, uploaded ones included.
            TdApi.File file = downloads.get(((TdApi.GetFile) query).fileId);
            return file != null ? copyOf(file) : new TdApi.Error(400, "File not found");
        }
        // Any function not handled above gives this error, whereas TDLib handles every function of
        // its API.
        return new TdApi.Error(400, "Method not supported: " + query.getClass().getSimpleName());
    }

    private void close() {
        closed = true;
        authState(new TdApi.AuthorizationStateClosed());
    }

    // Authorization

    private TdApi.Object setParameters(TdApi.SetTdlibParameters parameters) throws IOException {
        // Only the two directories are used here. apiId, apiHash and the other parameters go
        // unchecked, whereas TDLib rejects parameters without a valid apiId or apiHash.
        databaseDirectory = new java.io.File(parameters.databaseDirectory);
        filesDirectory = new java.io.File(parameters.filesDirectory);
        databaseDirectory.mkdirs();
        Properties session = load(sessionFile());
        phone = session.getProperty("phone");
        ready = phone != null;
        authState(ready ? new TdApi.AuthorizationStateReady() : new TdApi.AuthorizationStateWaitPhoneNumber());
        return new TdApi.Ok();
    }

    private TdApi.Object setPhone(String phoneNumber) throws IOException {
        if (databaseDirectory == null || ready) return new TdApi.Error(400, "Unexpected setAuthenticationPhoneNumber");
        String digits = phoneNumber == null ? "" : phoneNumber.replaceFirst("^\\+", "");
        if (!digits.matches("[0-9]{7,15}")) return new TdApi.Error(400, "PHONE_NUMBER_INVALID");
        pendingPhone = digits;
        loginCode = String.format(Locale.ROOT, "%05d", random.nextInt(100000));
        codeSentAt = System.currentTimeMillis();
        Files.write(new java.io.File(root(), "login_code.txt").toPath(), loginCode.getBytes(StandardCharsets.UTF_8));
        System.err.println("[tdlib-standin] login code for +" + digits + ": " + loginCode);
        authState(new TdApi.AuthorizationStateWaitCode());
        return new TdApi.Ok();
    }

    private TdApi.Object checkCode(String code) throws IOException {
        if (loginCode == null) return new TdApi.Error(400, "PHONE_NUMBER_UNOCCUPIED");
        long ttl = Long.parseLong(setting("tdlib.standin.codeTtlSeconds", "TDLIB_STANDIN_CODE_TTL_SECONDS", "300"));
        if (System.currentTimeMillis() - codeSentAt >= ttl * 1000) return new TdApi.Error(400, "PHONE_CODE_EXPIRED");
        if (!loginCode.equals(code)) return new TdApi.Error(400, "PHONE_CODE_INVALID");
        loginCode = null;
        if (twoStepPassword() != null) {
            authState(new TdApi.AuthorizationStateWaitPassword(setting("tdlib.standin.passwordHint",
                    "TDLIB_STANDIN_PASSWORD_HINT", "")));
        } else {
            signIn();
        }
        return new TdApi.Ok();
    }

    private static String twoStepPassword() {
        return setting("tdlib.standin.password", "TDLIB_STANDIN_PASSWORD", null);
    }

    private TdApi.Object checkPassword(String password) throws IOException {
        if (pendingPhone == null || twoStepPassword() == null) return new TdApi.Error(400, "PASSWORD_HASH_INVALID");
        if (!twoStepPassword().equals(password)) return new TdApi.Error(400, "PASSWORD_HASH_INVALID");
        signIn();
        return new TdApi.Ok();
    }

    private void signIn() throws IOException {
        phone = pendingPhone;
        Properties session = new Properties();
        session.setProperty("phone", phone);
        try (OutputStream out = new FileOutputStream(sessionFile())) {
            session.store(out, "tdlib-standin session");
        }
        ready = true;
        authState(new TdApi.AuthorizationStateReady());
    }

    // Saved Messages: one folder per message, holding meta.properties and the document itself.

    private static Properties load(java.io.File file) throws IOException {
        Properties properties = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private synchronized long nextId() throws IOException {
        java.io.File counter = new java.io.File(savedMessages(), "next_id");
        long id = counter.exists() ? Long.parseLong(new String(Files.readAllBytes(counter.toPath()),
                StandardCharsets.UTF_8).trim()) : 1;
        Files.write(counter.toPath(), Long.toString(id + 1).getBytes(StandardCharsets.UTF_8));
        return id;
    }

    private TdApi.Message message(long id, int date, String fileName, long size, String caption) {
        TdApi.File file = new TdApi.File((int) id, size);
        file.remote.isUploadingCompleted = true;
        file.remote.uploadedSize = size;
        TdApi.Document document = new TdApi.Document(fileName, file);
        return new TdApi.Message(id, userId(), date,
                new TdApi.MessageDocument(document, new TdApi.FormattedText(caption, new TdApi.TextEntity[0])));
    }

    private List<TdApi.Message> storedMessages() throws IOException {
        List<TdApi.Message> messages = new ArrayList<>();
        java.io.File[] dirs = savedMessages().listFiles((dir, name) -> name.startsWith("msg-"));
        if (dirs == null) return messages;
        for (java.io.File dir : dirs) {
            Properties meta = load(new java.io.File(dir, "meta.properties"));
            if (!"true".equals(meta.getProperty("complete"))) continue;
            messages.add(message(Long.parseLong(meta.getProperty("id")), Integer.parseInt(meta.getProperty("date")),
                    meta.getProperty("fileName"), Long.parseLong(meta.getProperty("size")),
                    meta.getProperty("caption", "")));
        }
        messages.sort(Comparator.comparingLong((TdApi.Message m) -> m.id).reversed());
        return messages;
    }

    private TdApi.Object sendMessage(TdApi.SendMessage request) throws IOException {
        // Here a message can go only to the account's own chat and only as a local document. TDLib
        // sends any content type to any chat the user may write to.
        if (request.chatId != userId()) return new TdApi.Error(400, "CHAT_WRITE_FORBIDDEN");
        if (!(request.inputMessageContent instanceof TdApi.InputMessageDocument)) {
            return new TdApi.Error(400, "Only documents can be sent");
        }
        TdApi.InputMessageDocument content = (TdApi.InputMessageDocument) request.inputMessageContent;
        if (!(content.document instanceof TdApi.InputFileLocal)) return new TdApi.Error(400, "Only local files can be sent");
        java.io.File source = new java.io.File(((TdApi.InputFileLocal) content.document).path);
        String caption = content.caption == null ? "" : content.caption.text;
        long id = nextId();
        int date = (int) (System.currentTimeMillis() / 1000);
        TdApi.Message sent = message(LOCAL_ID_OFFSET + id, date, source.getName(), source.length(), caption);
        TdApi.File file = ((TdApi.MessageDocument) sent.content).document.document;
        file.remote.isUploadingCompleted = false;
        file.remote.uploadedSize = 0;
        transfers.execute(() -> upload(sent, id, source, caption));
        return sent;
    }

    private void upload(TdApi.Message sent, long id, java.io.File source, String caption) {
        java.io.File dir = new java.io.File(savedMessages(), "msg-" + id);
        try {
            Thread.sleep(STEP_MILLIS);
            if (!source.isFile()) throw new IOException("FILE_NOT_FOUND");
            dir.mkdirs();
            long size = source.length();
            copyInSteps(source, new java.io.File(dir, "data"), true, done -> {
                if (cancelled.containsKey(sent.id)) throw new IOException("Upload cancelled");
                TdApi.File progress = new TdApi.File((int) id, size);
                progress.remote.isUploadingActive = done < size;
                progress.remote.isUploadingCompleted = done >= size;
                progress.remote.uploadedSize = done;
                update(new TdApi.UpdateFile(progress));
            });
            Properties meta = new Properties();
            meta.setProperty("id", Long.toString(id));
            meta.setProperty("date", Integer.toString(sent.date));
            meta.setProperty("fileName", source.getName());
            meta.setProperty("size", Long.toString(size));
            meta.setProperty("caption", caption);
            meta.setProperty("complete", "true");
            try (OutputStream out = new FileOutputStream(new java.io.File(dir, "meta.properties"))) {
                meta.store(out, null);
            }
            update(new TdApi.UpdateMessageSendSucceeded(message(id, sent.date, source.getName(), size, caption), sent.id));
        } catch (IOException | InterruptedException e) {
            deleteRecursively(dir);
            update(new TdApi.UpdateMessageSendFailed(sent, sent.id, new TdApi.Error(400, e.getMessage())));
        }
    }

    private TdApi.Object search(TdApi.SearchChatMessages request) throws IOException {
        if (request.chatId != userId()) return new TdApi.Error(400, "Chat not found");
        // offset and filter are ignored here, unlike TDLib, which applies both to the search.
        String query = request.query == null ? "" : request.query.toLowerCase(Locale.ROOT);
        int page = Math.min(Math.max(1, request.limit),
                Integer.parseInt(setting("tdlib.standin.searchPageSize", "TDLIB_STANDIN_SEARCH_PAGE_SIZE", "50")));
        List<TdApi.Message> found = new ArrayList<>();
        for (TdApi.Message m : storedMessages()) {
            if (request.fromMessageId != 0 && m.id >= request.fromMessageId) continue;
            TdApi.MessageDocument doc = (TdApi.MessageDocument) m.content;
            if (doc.document.fileName.toLowerCase(Locale.ROOT).contains(query)
                    || doc.caption.text.toLowerCase(Locale.ROOT).contains(query)) {
                found.add(m);
            }
            if (found.size() >= page) break;
        }
        long next = found.size() >= page ? found.get(found.size() - 1).id : 0;
        return new TdApi.FoundChatMessages(found.toArray(new TdApi.Message[0]), next);
    }

    /**
     * chatId and revoke are ignored here, and each id is deleted wherever it is stored. TDLib
     * deletes only messages of the given chat.
     */
    private TdApi.Object delete(TdApi.DeleteMessages request) {
        for (long id : request.messageIds) {
            cancelled.put(id, true);
            deleteRecursively(new java.io.File(savedMessages(), "msg-" + id));
        }
        return new TdApi.Ok();
    }

    private static void deleteRecursively(java.io.File file) {
        java.io.File[] children = file.listFiles();
        if (children != null) for (java.io.File child : children) deleteRecursively(child);
        file.delete();
    }

    // Downloads copy the stored document into filesDirectory/documents in steps.

    private TdApi.Object download(TdApi.DownloadFile request) throws IOException {
        // priority is ignored here, unlike TDLib, which orders downloads by it.
        TdApi.Message stored = null;
        for (TdApi.Message m : storedMessages()) {
            if (m.id == request.fileId) stored = m;
        }
        if (stored == null) return new TdApi.Error(400, "File not found");
        TdApi.Document document = ((TdApi.MessageDocument) stored.content).document;
        java.io.File source = new java.io.File(savedMessages(), "msg-" + stored.id + "/data");
        java.io.File dest = new java.io.File(new java.io.File(filesDirectory, "documents"), document.fileName);
        TdApi.File file = new TdApi.File(request.fileId, document.document.expectedSize);
        file.remote.isUploadingCompleted = true;
        file.remote.uploadedSize = file.expectedSize;
        file.local.path = dest.getPath();
        file.local.isDownloadingActive = true;
        downloads.put(request.fileId, file);
        Runnable copy = () -> {
            try {
                dest.getParentFile().mkdirs();
                copyInSteps(source, dest, !request.synchronous, done -> file.local.downloadedSize = done);
                file.local.isDownloadingCompleted = true;
            } catch (IOException | InterruptedException e) {
                dest.delete();
            }
            file.local.isDownloadingActive = false;
        };
        if (request.synchronous) {
            copy.run();
        } else {
            transfers.execute(copy);
        }
        return copyOf(file);
    }

    private interface Step {
        void done(long bytes) throws IOException;
    }

    /** Copies source to dest in STEPS parts, reporting the bytes done after each part. */
    private static void copyInSteps(java.io.File source, java.io.File dest, boolean paced, Step step)
            throws IOException, InterruptedException {
        long size = source.length();
        long chunk = Math.max(1, (size + STEPS - 1) / STEPS);
        long done = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[64 * 1024];
            while (done < size) {
                long target = Math.min(size, done + chunk);
                while (done < target) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, target - done));
                    if (n < 0) throw new IOException("File changed while being copied");
                    out.write(buffer, 0, n);
                    done += n;
                }
                step.done(done);
                if (paced) Thread.sleep(STEP_MILLIS);
            }
        }
    }

    private static TdApi.File copyOf(TdApi.File file) {
        TdApi.File copy = new TdApi.File(file.id, file.expectedSize);
        copy.local.path = file.local.path;
        copy.local.downloadedSize = file.local.downloadedSize;
        copy.local.isDownloadingActive = file.local.isDownloadingActive;
        copy.local.isDownloadingCompleted = file.local.isDownloadingCompleted;
        copy.remote = file.remote;
        return copy;
    }
}
