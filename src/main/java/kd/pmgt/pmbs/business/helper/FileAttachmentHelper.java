package kd.pmgt.pmbs.business.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Helpers of the attachments shown on the contract forms.
 */
public class FileAttachmentHelper {

    private static final String BOS_ATTACHMENT = "bos_attachment";

    /** A bookmark as the online office control writes it in a document's text: "{{key:text}}". */
    private static final Pattern BOOKMARK = Pattern.compile("\\{\\{([^:}]+):([^}]*)}}");

    /** Page margin of the generated PDF, in points. */
    private static final float PDF_MARGIN = 56f;

    /** Font size of the generated PDF, in points. */
    private static final float PDF_FONT_SIZE = 11f;

    /** Distance between two lines of the generated PDF, in points. */
    private static final float PDF_LEADING = 15f;

    /** Shown instead of a character the PDF's font cannot show. */
    private static final String PDF_REPLACEMENT = "?";

    /**
     * Copies the attachments of one record's attachment panel to another record's panel (the view is the form
     * showing the target).
     */
    public static void copyFileFromAToB(String srcFormId, Object srcBillId, String srcPanel, String destFormId,
            Object destBillId, String destPanel, IFormView view) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(srcFormId, srcBillId, srcPanel);
        // Nothing is uploaded when the source panel has no attachments, so the target panel is
        // left untouched.
        if (!attachments.isEmpty()) {
            AttachmentServiceHelper.upload(destFormId, destBillId, destPanel, attachments);
        }
    }

    /**
     * Puts into each attachment its download address ("url"), relative to the server and built from its file
     * path; attachments without a path get none.
     */
    public static void setAttachmentUrl(List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            Object path = attachment.get("path");
            if (path != null) {
                // The path is URL-encoded as UTF-8 so that a '&', '=', '#' or space in it cannot
                // end or split the query parameter. For example, "a b&c" becomes "a+b%26c". A
                // "url" the entry already holds is overwritten.
                attachment.put("url", "attachment/download.do?path=" + URLEncoder.encode(path.toString(), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Adds a stored file to the attachment panel (panelKey) of the bill of that pk on the form formId: saves one
     * new bos_attachment row. It holds the bill type (FBillType = formId), the bill (FInterID = the pk as text), the
     * panel (fattachmentpanel), the attachment name (FAttachmentName = name), the file name (FaliasFileName =
     * alias), the extension of the name (FExtName, text after its last '.', empty without one), the size in bytes
     * (FATTACHMENTSIZE), the file's URL (FFileId), creation and change time (now), the creator (FCREATEMEN = the
     * current user), a new number (FNUMBER, "rc-upload-&lt;millis&gt;-&lt;n&gt;") and source 0 (filesource: uploaded, not
     * generated). Rows already in the panel are kept.
     */
    public static void setFileInAttachmentPanel(Object pk, String formId, String name, String alias, String url,
            int size, String panelKey) {
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject(BOS_ATTACHMENT);
        Date now = new Date();
        // The primary key is generated up front from the bos_attachment id sequence rather than
        // left to the save.
        attachment.set("id", ORM.create().genLongId(BOS_ATTACHMENT));
        attachment.set("FNUMBER", newFileNumber());
        attachment.set("FBillType", formId);
        attachment.set("fattachmentpanel", panelKey);
        // Stored as text: a pk of 12 becomes "12", and a null pk becomes "null".
        attachment.set("FInterID", String.valueOf(pk));
        attachment.set("FModifyTime", now);
        attachment.set("fcreatetime", now);
        attachment.set("FaliasFileName", alias);
        attachment.set("FAttachmentName", name);
        // For example, "plan.v2.docx" gives "docx", while "readme", "report." and a null name all
        // give "".
        attachment.set("FExtName", name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "");
        attachment.set("FATTACHMENTSIZE", size);
        attachment.set("FCREATEMEN", RequestContext.get().getCurrUserId());
        attachment.set("FFileId", url);
        attachment.set("filesource", 0);
        SaveServiceHelper.save(new DynamicObject[]{attachment});
    }

    /**
     * Stores the stream's content in the attachment file service at the path (under the file name) and gives the
     * stored file's URL. The stream is read to its end and closed.
     */
    public static String uploadFile(InputStream in, String fileName, String path) {
        // The caller's stream is bound in the try, so it is closed even when the upload throws.
        try (InputStream content = in) {
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, content));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A PDF of the stored document at the URL (fileName becomes the PDF's title): the document is read as UTF-8
     * text, each bookmark ("{{key:text}}") shown as its text, and written in Helvetica (a standard 14 font) on as
     * many A4 pages as its lines need, long lines wrapped at the margin (at a space when there is one). Tabs become
     * four spaces; any other character that font cannot show (Chinese text, for example, or control characters) is
     * written as '?' instead of failing. An empty document gives one blank page.
     */
    public static InputStream wordToPdf(String url, String fileName) {
        String text;
        // The whole document is read into memory. Bytes that are not valid UTF-8 decode to U+FFFD,
        // which Helvetica cannot show, so they print as '?'.
        try (InputStream stored = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            text = new String(stored.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Matcher bookmark = BOOKMARK.matcher(text);
        // quoteReplacement keeps a '$' or '\' in the bookmark text literal. Without it, "{{p:$1}}"
        // would be read as a group reference.
        text = bookmark.replaceAll(match -> Matcher.quoteReplacement(match.group(2)));
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDRectangle pageSize = PDRectangle.A4;
            // A4 is 595.28 points wide, so lines get 595.28 - 2 * 56 = 483.28 points.
            float width = pageSize.getWidth() - 2 * PDF_MARGIN;
            List<String> lines = new ArrayList<>();
            // The -1 limit keeps trailing empty strings, so blank lines at the end still take a
            // line. "\r\n" is tried before "\r", so a Windows line end makes one break, not two.
            for (String paragraph : text.split("\r\n|\r|\n", -1)) {
                lines.addAll(wrap(showable(font, paragraph), font, width));
            }
            // A4 is 841.89 points high, and (841.89 - 112) / 15 = 48.66, so 48 lines fit on a
            // page. The max(1, ...) keeps the page loop moving forward if the margins ever leave
            // no room.
            int linesPerPage = Math.max(1, (int) ((pageSize.getHeight() - 2 * PDF_MARGIN) / PDF_LEADING));
            int start = 0;
            // A do-while, so at least one page is always written. An empty document still splits
            // into one empty line, which gives one blank page.
            do {
                PDPage page = new PDPage(pageSize);
                document.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.beginText();
                    stream.setFont(font, PDF_FONT_SIZE);
                    stream.setLeading(PDF_LEADING);
                    // The first baseline sits one font size below the top margin: 841.89 - 56 - 11
                    // = 774.89.
                    stream.newLineAtOffset(PDF_MARGIN, pageSize.getHeight() - PDF_MARGIN - PDF_FONT_SIZE);
                    for (int i = start; i < Math.min(lines.size(), start + linesPerPage); i++) {
                        stream.showText(lines.get(i));
                        stream.newLine();
                    }
                    stream.endText();
                }
                start += linesPerPage;
            } while (start < lines.size());
            PDDocumentInformation information = document.getDocumentInformation();
            information.setTitle(fileName);
            // The document is saved before the try closes it. The bytes are copied out so that the
            // returned stream outlives both the document and the buffer.
            document.save(out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The text with tabs as four spaces and every character the font cannot show as the replacement. */
    private static String showable(PDFont font, String text) {
        StringBuilder shown = new StringBuilder();
        // Tabs are expanded before the check, so they reach the font as spaces. Iterating by code
        // point keeps a surrogate pair together, so it becomes a single '?'.
        text.replace("\t", "    ").codePoints().forEach(codePoint -> {
            String character = new String(Character.toChars(codePoint));
            // Control characters are replaced whatever the font's encoding accepts.
            shown.append(Character.isISOControl(codePoint) || !canShow(font, character) ? PDF_REPLACEMENT : character);
        });
        return shown.toString();
    }

    private static boolean canShow(PDFont font, String character) {
        try {
            // The check relies only on whether encode throws; the encoded bytes are not used.
            font.encode(character);
            return true;
        } catch (IllegalArgumentException | IOException e) {
            return false;
        }
    }

    /**
     * The line cut into pieces no wider than the width: at the last space of the piece when it has one (the space
     * dropped), else before the first character that does not fit.
     */
    private static List<String> wrap(String line, PDFont font, float width) throws IOException {
        List<String> pieces = new ArrayList<>();
        int start = 0;
        int lastSpace = -1;
        float used = 0f;
        for (int i = 0; i < line.length(); i++) {
            char character = line.charAt(i);
            float characterWidth = textWidth(font, String.valueOf(character));
            // The i > start guard puts at least one character on each piece. A character wider
            // than the whole line therefore still moves on, rather than adding empty pieces.
            if (used + characterWidth > width && i > start) {
                // A space that overflows ends the piece and is dropped, so the next piece does not
                // start with it.
                if (character == ' ') {
                    pieces.add(line.substring(start, i));
                    start = i + 1;
                    used = 0f;
                    lastSpace = -1;
                    continue;
                }
                // The test is lastSpace > start, not >=, so a space at the piece's first position
                // never yields an empty piece.
                int cut = lastSpace > start ? lastSpace : i;
                pieces.add(line.substring(start, cut));
                start = lastSpace > start ? lastSpace + 1 : i;
                // The characters between the cut and i move to the new piece, so their width is
                // measured again. Character i itself is added below.
                used = textWidth(font, line.substring(start, i));
                lastSpace = -1;
            }
            if (character == ' ') {
                lastSpace = i;
            }
            used += characterWidth;
        }
        pieces.add(line.substring(start));
        return pieces;
    }

    private static float textWidth(PDFont font, String text) throws IOException {
        // Font widths are in thousandths of the font size: a glyph width of 556 is 556 / 1000 * 11
        // = 6.116 points.
        return font.getStringWidth(text) / 1000f * PDF_FONT_SIZE;
    }

    /** A new attachment number as the attachment panel gives: "rc-upload-&lt;millis&gt;-&lt;1..99&gt;". */
    private static String newFileNumber() {
        // nextInt(99) gives 0..98, so the suffix runs 1..99. Two calls in the same millisecond can
        // give the same number.
        return "rc-upload-" + System.currentTimeMillis() + '-' + (new SecureRandom().nextInt(99) + 1);
    }
}
