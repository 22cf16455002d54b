/**
 * Stand-in for the platform's Word preview conversion: the text of a .doc (POI HWPF) or .docx (POI
 * XWPF) laid out plainly on A4 pages with PDFBox. Font: system property bos.pdf.font (a .ttf/.ttc),
 * else a CJK or DejaVu font found on the machine, else Helvetica; characters the font lacks print
 * as '?'.
 */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

final class WordToPdf {

    private static final float MARGIN = 50f;
    private static final float FONT_SIZE = 11f;
    private static final float LEADING = 15f;

    private static final String[] FONT_CANDIDATES = {
        "/usr/share/fonts/opentype/noto/NotoSansCJK-Regular.ttc",
        "/usr/share/fonts/truetype/noto/NotoSansCJK-Regular.ttc",
        "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc",
        "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc",
        "/usr/share/fonts/truetype/arphic/uming.ttc",
        "/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf",
        "C:/Windows/Fonts/simsun.ttc",
        "C:/Windows/Fonts/msyh.ttc",
        "/System/Library/Fonts/PingFang.ttc",
        "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
        "/usr/share/fonts/dejavu/DejaVuSans.ttf",
    };

    private WordToPdf() {
    }

    /** Converts the bytes of a Word file (ext "doc" or "docx") to PDF bytes. */
    static byte[] convert(byte[] word, String ext) throws IOException {
        return toPdf(text(word, ext));
    }

    private static String text(byte[] word, String ext) throws IOException {
        if ("doc".equals(ext)) {
            try (HWPFDocument doc = new HWPFDocument(new ByteArrayInputStream(word));
                 WordExtractor ex = new WordExtractor(doc)) {
                StringBuilder sb = new StringBuilder();
                for (String p : ex.getParagraphText()) {
                    sb.append(WordExtractor.stripFields(p).replace("\r", "")).append('\n');
                }
                return sb.toString();
            }
        }
        try (XWPFDocument docx = new XWPFDocument(new ByteArrayInputStream(word));
             XWPFWordExtractor ex = new XWPFWordExtractor(docx)) {
            return ex.getText();
        }
    }

    private static byte[] toPdf(String text) throws IOException {
        List<TrueTypeCollection> opened = new ArrayList<>();
        try (PDDocument pdf = new PDDocument()) {
            PDFont font = loadFont(pdf, opened);
            Map<Integer, Boolean> glyphs = new HashMap<>();
            PDRectangle size = PDRectangle.A4;
            float width = size.getWidth() - 2 * MARGIN;
            int linesPerPage = (int) ((size.getHeight() - 2 * MARGIN) / LEADING);

            List<List<String>> pages = new ArrayList<>();
            List<String> page = new ArrayList<>();
            pages.add(page);
            String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
            for (String para : normalized.split("\n", -1)) {
                String[] parts = para.split("\f", -1);
                for (int k = 0; k < parts.length; k++) {
                    if (k > 0) {
                        page = new ArrayList<>();
                        pages.add(page);
                    }
                    for (String line : wrap(printable(parts[k], font, glyphs), font, width)) {
                        if (page.size() >= linesPerPage) {
                            page = new ArrayList<>();
                            pages.add(page);
                        }
                        page.add(line);
                    }
                }
            }
            for (List<String> lines : pages) {
                PDPage p = new PDPage(size);
                pdf.addPage(p);
                try (PDPageContentStream cs = new PDPageContentStream(pdf, p)) {
                    cs.beginText();
                    cs.setFont(font, FONT_SIZE);
                    cs.setLeading(LEADING);
                    cs.newLineAtOffset(MARGIN, size.getHeight() - MARGIN - FONT_SIZE);
                    for (String line : lines) {
                        if (!line.isEmpty()) {
                            cs.showText(line);
                        }
                        cs.newLine();
                    }
                    cs.endText();
                }
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            pdf.save(bos);
            return bos.toByteArray();
        } finally {
            for (TrueTypeCollection ttc : opened) {
                ttc.close();
            }
        }
    }

    /** Keeps the characters the font can show; tabs become spaces, others '?'. */
    private static String printable(String s, PDFont font, Map<Integer, Boolean> glyphs) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\t') {
                sb.append("    ");
                continue;
            }
            if (Character.isISOControl(cp) || cp == 0xFEFF) {
                continue;
            }
            Boolean ok = glyphs.get(cp);
            if (ok == null) {
                try {
                    font.encode(new String(Character.toChars(cp)));
                    ok = Boolean.TRUE;
                } catch (IllegalArgumentException | IOException e) {
                    ok = Boolean.FALSE;
                }
                glyphs.put(cp, ok);
            }
            if (ok) {
                sb.appendCodePoint(cp);
            } else {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    /** Breaks a paragraph into lines that fit the width, at a space where one is near. */
    private static List<String> wrap(String s, PDFont font, float width) throws IOException {
        List<String> lines = new ArrayList<>();
        if (s.isEmpty()) {
            lines.add("");
            return lines;
        }
        StringBuilder line = new StringBuilder();
        float w = 0;
        int i = 0;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            float cw = font.getStringWidth(ch) / 1000f * FONT_SIZE;
            if (w + cw > width && line.length() > 0) {
                int space = line.lastIndexOf(" ");
                if (space > 0 && space > line.length() / 2) {
                    String rest = line.substring(space + 1);
                    lines.add(line.substring(0, space));
                    line.setLength(0);
                    line.append(rest);
                    w = font.getStringWidth(rest) / 1000f * FONT_SIZE;
                } else {
                    lines.add(line.toString());
                    line.setLength(0);
                    w = 0;
                }
                if (cp == ' ' && line.length() == 0) {
                    i += Character.charCount(cp);
                    continue;
                }
            }
            line.append(ch);
            w += cw;
            i += Character.charCount(cp);
        }
        lines.add(line.toString());
        return lines;
    }

    private static PDFont loadFont(PDDocument pdf, List<TrueTypeCollection> opened) {
        List<String> candidates = new ArrayList<>();
        String configured = System.getProperty("bos.pdf.font");
        if (configured != null && !configured.trim().isEmpty()) {
            candidates.add(configured.trim());
        }
        for (String c : FONT_CANDIDATES) {
            candidates.add(c);
        }
        for (String c : candidates) {
            File f = new File(c);
            if (!f.isFile()) {
                continue;
            }
            try {
                if (c.toLowerCase().endsWith(".ttc")) {
                    final TrueTypeFont[] first = new TrueTypeFont[1];
                    TrueTypeCollection ttc = new TrueTypeCollection(f);
                    opened.add(ttc);
                    ttc.processAllFonts(new TrueTypeCollection.TrueTypeFontProcessor() {
                        @Override
                        public void process(TrueTypeFont ttf) {
                            if (first[0] == null) {
                                first[0] = ttf;
                            }
                        }
                    });
                    if (first[0] != null) {
                        return PDType0Font.load(pdf, first[0], true);
                    }
                } else {
                    return PDType0Font.load(pdf, f);
                }
            } catch (IOException | RuntimeException e) {
                // try the next font
            }
        }
        return PDType1Font.HELVETICA;
    }
}
