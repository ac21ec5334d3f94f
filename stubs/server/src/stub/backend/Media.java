package stub.backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands in for the backend's static files: small placeholder images made in code, the sticker
 * package zip (16 .gif, one .plist, icon_default_1.png, as the app's unpacker reads them) and
 * plain HTML pages.
 */
final class Media {

	static final int FACES_PER_PACK = 16;

	private Media() {
	}

	/** A size x size picture in format "png" or "gif": a coloured square with a mark. */
	static byte[] image(String format, int size, int rgb, int mark) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, size, size);
		g.setColor(Color.WHITE);
		int step = Math.max(2, size / 6);
		for (int i = 0; i <= mark % 5; i++) {
			g.fillOval(step + i * step / 2, step + i * step / 2, step, step);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, format, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** The zip of one sticker package. */
	static byte[] faceZip(String packName, int rgb) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			StringBuilder plist = new StringBuilder();
			plist.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n");
			entry(plist, "icon_default", "icon_default_1.png");
			entry(plist, "icon_select", "icon_default_1.png");
			entry(plist, "emojiSize", String.valueOf(FACES_PER_PACK));
			entry(plist, "emojiType", "4");
			entry(plist, "hasEmojiName", "yes");
			plist.append("<key>emojis</key>\n<array>\n");
			for (int i = 1; i <= FACES_PER_PACK; i++) {
				String file = String.format("face_%02d.gif", i);
				zip.putNextEntry(new ZipEntry(file));
				zip.write(image("gif", 48, rgb ^ (i * 0x0f0f0f), i));
				zip.closeEntry();
				plist.append("<dict>\n");
				entry(plist, "file_name", file);
				entry(plist, "name_en", packName + " " + i);
				entry(plist, "name_zh-Hans", packName + " " + i);
				entry(plist, "name_zh-Hant", packName + " " + i);
				entry(plist, "en", packName + " sticker " + i);
				entry(plist, "zh-Hans", packName + " sticker " + i);
				entry(plist, "zh-Hant", packName + " sticker " + i);
				plist.append("</dict>\n");
			}
			plist.append("</array>\n</dict>\n</plist>\n");
			zip.putNextEntry(new ZipEntry("faces.plist"));
			zip.write(plist.toString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("icon_default_1.png"));
			zip.write(image("png", 32, rgb, 0));
			zip.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	private static void entry(StringBuilder sb, String key, String value) {
		sb.append("<key>").append(key).append("</key><string>").append(escape(value)).append("</string>\n");
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static byte[] page(String title, String body) {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
				+ "</title></head><body><h3>" + escape(title) + "</h3><p>" + escape(body) + "</p></body></html>";
		return html.getBytes(StandardCharsets.UTF_8);
	}
}
