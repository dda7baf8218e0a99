import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

// the game's texts: the list resource holds a "language=loading text" line for each language,
// and the resource of the list's name, "_" and the language holds that language's "key=value" lines (UTF-8, \n for a line break)
public final class TextResources
{
	public static int defaultLanguage = 0;
	private static String listName;
	private static Vector names = new Vector();
	private static Vector loadingTexts = new Vector();
	private static Hashtable texts = new Hashtable();
	private static String language;

	public TextResources(String listName) {
		TextResources.listName = listName;
		Hashtable list = new Hashtable();
		read(listName, list, names);
		for (int i = 0; i < names.size(); i++) {
			loadingTexts.addElement(list.get(names.elementAt(i)));
		}
	}

	// reads the "key=value" lines of a resource into the table, and their keys in order into the vector
	private static void read(String path, Hashtable table, Vector keys) {
		try {
			InputStream in = TextResources.class.getResourceAsStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0; b = in.read()) {
				bytes.write(b);
			}
			in.close();
			String content = new String(bytes.toByteArray(), "UTF-8");
			for (int start = 0, end; start < content.length(); start = end + 1) {
				if ((end = content.indexOf('\n', start)) < 0) {
					end = content.length();
				}
				String line = content.substring(start, end);
				int split = line.indexOf('=');
				if (split > 0) {
					StringBuffer value = new StringBuffer(line.substring(split + 1));
					for (int i = value.length() - 2; i >= 0; i--) {
						if (value.charAt(i) == '\\' && value.charAt(i + 1) == 'n') {
							value.delete(i, i + 2).insert(i, '\n');
						}
					}
					table.put(line.substring(0, split), value.toString());
					keys.addElement(line.substring(0, split));
				}
			}
		} catch (Exception ex) {
		}
	}

	public static int languageCount() {
		return names.size();
	}

	public static Vector languages() {
		return names;
	}

	public static String loadingText(int index) {
		return (String) loadingTexts.elementAt(index);
	}

	public static void loadLanguage(String name) {
		texts = new Hashtable();
		read(listName + "_" + name, texts, new Vector());
		language = name;
	}

	public static String currentLanguage() {
		return language;
	}

	public static String getText(String key) {
		return (String) texts.get(key);
	}
}
