// Stand-in of the platform: the online office editor control. No office program runs here: the control holds the
// open document in memory as text, each bookmark written in it as "{{key:text}}", and sends its answers (bookmarks,
// changed flag, saved file) to its listeners at once. A saved document goes to the temporary file cache.
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileService;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeTrackingType;

public class WebOffice extends Control {
    private static final Pattern BOOKMARK = Pattern.compile("\\{\\{([^:}]+):([^}]*)}}");

    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<WebOfficeDataListener> dataListeners = new ArrayList<>();
    private String text;
    private String openedUrl;
    private boolean changed;
    private String selection = "";
    private WebOfficeTrackingType trackingMode;
    private List<String> editableAreas = new ArrayList<>();
    private boolean limited;
    private String locatedMark;

    public void addUploadListener(UploadListener listener) {
        this.uploadListeners.add(listener);
    }

    public void addDataListener(WebOfficeDataListener listener) {
        this.dataListeners.add(listener);
    }

    /**
     * Opens the stored document at the URL: the stored path, else the path its %-escapes spell, as the file server
     * decodes a full attachment address.
     */
    public void open(String url) {
        byte[] content;
        try {
            content = FileService.download(url);
        } catch (IllegalArgumentException notStored) {
            content = FileService.download(URLDecoder.decode(url.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        this.text = new String(content, StandardCharsets.UTF_8);
        this.openedUrl = url;
        this.changed = false;
    }

    /** Opens the stored document at the URL under a file name. */
    public void openAll(String url, String fileName) {
        this.open(url);
    }

    /** Opens a new blank document. */
    public void openNew(WebOfficeFileType fileType) {
        this.text = "";
        this.openedUrl = null;
        this.changed = false;
    }

    /** Saves the document as a temporary file; the upload listeners hear its URL under the control's key. */
    public void save(String fileName) {
        byte[] content = (this.text == null ? "" : this.text).getBytes(StandardCharsets.UTF_8);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, new ByteArrayInputStream(content), 5000);
        this.changed = false;
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("url", url);
        file.put("name", fileName);
        UploadEvent event = new UploadEvent(this, new Object[]{file}, this.getKey());
        for (UploadListener listener : new ArrayList<>(this.uploadListeners)) {
            listener.afterUpload(event);
        }
    }

    public void setTrackingMode(String userName, WebOfficeTrackingType trackingMode) {
        this.trackingMode = trackingMode;
    }

    /** Protects the document but for the bookmarked areas named. */
    public void setEditableAreas(List<String> bookmarks, String password) {
        this.editableAreas = new ArrayList<>(bookmarks);
        this.limited = true;
    }

    /** Protects the whole document. */
    public void limitDoc(String password) {
        this.limited = true;
    }

    /** Sends the bookmarks of the document to the data listeners. */
    public void getAllBookmarks() {
        WebOfficeBookmarkEvent event = new WebOfficeBookmarkEvent(this, new ArrayList<>(this.getBookmarks().keySet()));
        for (WebOfficeDataListener listener : new ArrayList<>(this.dataListeners)) {
            listener.onGetAllBookmarks(event);
        }
    }

    /** Sends whether the document changed to the data listeners. */
    public void isDocChanged() {
        WebOfficeDocChangeEvent event = new WebOfficeDocChangeEvent(this, this.changed);
        for (WebOfficeDataListener listener : new ArrayList<>(this.dataListeners)) {
            listener.onGetDocChangeCheckResult(event);
        }
    }

    /** Moves the cursor to the bookmark. */
    public void locateMark(String bookmark) {
        this.locatedMark = bookmark;
    }

    /** The bookmarks of the document, by key, with their text. */
    public Map<String, String> getBookmarks() {
        Map<String, String> bookmarks = new LinkedHashMap<>();
        Matcher matcher = BOOKMARK.matcher(this.text == null ? "" : this.text);
        while (matcher.find()) {
            bookmarks.put(matcher.group(1), matcher.group(2));
        }
        return bookmarks;
    }

    /** Writes the text of a bookmark. */
    public void setBookmarkValue(String bookmark, String value) {
        this.text = BOOKMARK.matcher(this.text == null ? "" : this.text).replaceAll(match -> match.group(1).equals(bookmark)
                ? Matcher.quoteReplacement("{{" + bookmark + ":" + (value == null ? "" : value) + "}}") : Matcher.quoteReplacement(match.group()));
        this.changed = true;
    }

    /** Bookmarks the selection (at the end of the document) under the key. */
    public void addBookmark(String bookmark) {
        this.text = (this.text == null ? "" : this.text) + "{{" + bookmark + ":" + this.selection + "}}";
        this.changed = true;
    }

    /** Removes a bookmark and its text. */
    public void deleteBookmark(String bookmark) {
        this.text = BOOKMARK.matcher(this.text == null ? "" : this.text).replaceAll(match -> match.group(1).equals(bookmark)
                ? "" : Matcher.quoteReplacement(match.group()));
        this.changed = true;
    }

    /** The text selected in the document. */
    public String getSelection() {
        return this.selection;
    }

    /** A person selects text in the document. */
    public void select(String selection) {
        this.selection = selection;
    }

    /** A person types text at the end of the document. */
    public void type(String typed) {
        this.text = (this.text == null ? "" : this.text) + typed;
        this.changed = true;
    }

    public String getText() {
        return this.text;
    }

    public String getOpenedUrl() {
        return this.openedUrl;
    }

    public WebOfficeTrackingType getTrackingMode() {
        return this.trackingMode;
    }

    public List<String> getEditableAreas() {
        return this.editableAreas;
    }

    public boolean isLimited() {
        return this.limited;
    }

    public String getLocatedMark() {
        return this.locatedMark;
    }
}
