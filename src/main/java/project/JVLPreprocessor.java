/*
 * Translates JVL source text into Java source text. process removes "import:" lines and parses
 * classes with a brace-matching scanner that works on a masked copy, where comments and literals
 * are blanked. It adds the classes to a static registry that persists across calls, then emits
 * each one as a public class with static members. While emitting, it uses the registry to rewrite
 * named-argument calls and bare class invocations. Regex passes then rewrite System.print, sleep,
 * KEY_ names, getters written without parentheses and scene.setpos, and a wrapper class is
 * appended for each resources.vj import. process only adds classes missing from the registry, so
 * calls into another file resolve only if that file was passed to scanFileIntoRegistry first.
 */
package project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * JVLPreprocessor — traduce il sorgente JVL in Java.
 *
 * FASE A — parsing class/metodi/campi + registry progetto. Mantiene
 *          annotazioni @evento. Le righe "import: ...;" vengono rimosse.
 *
 * FASE B — transformCallsInBody: riordina gli argomenti NOMINATI
 *          (bar(x=1, y=3)) secondo i parametri del metodo trovato nel
 *          registry (classe esplicita o classe corrente).
 *          Una chiamata nuda a una classe del registry, Nome(); ,
 *          diventa Nome.__jvlInvoke().
 *
 * Dopo FASE B: trasformazioni chirurgiche (System.print, sleep, KEY_X,
 * getter senza parentesi, scene.setpos) + wrapper per gli oggetti
 * importati da resources.vj.
 */
public class JVLPreprocessor {

	/**
	 * One declared parameter. The type holds the words before the name, with modifiers removed and
	 * several words joined by one space; it is an empty string when the parameter was written as a
	 * single word.
	 */
	public static final class Param {
	public final String type;
	public final String name;
	public Param(String t, String n) {
		this.type = t;
		this.name = n;
	}
}
	
	/**
	 * A parsed method as produced by parseClassBody; body is the raw text between its braces, and
	 * call rewriting happens later, when the class is emitted.
	 */
	public static final class Method {
		public String returnType = "void";
		public String name;
		public List<Param> params = new ArrayList<Param>();
		public String body = "";
		/**
		 * Set only when the annotation name is one of EVENT_NAMES; any other annotation leaves
		 * this null.
		 */
		public String eventName; // evento riconosciuto (@onStart, @onUpdate, ...) o null
		/**
		 * Trimmed text between the word 'throws' and the body or ';', copied unchanged into the
		 * emitted signature.
		 */
		public String throwsClause; // tipi dopo 'throws', o null
	}
	
	/**
	 * A parsed field; type is empty when the declaration had a single word, and emitClass then
	 * writes Object.
	 */
	public static final class Field {
		public String type;
		public String name;
		/**
		 * Trimmed text after '=' up to the first ';' outside brackets.
		 */
		public String initExpr; // null = nessun init
	}
	
	/**
	 * One parsed class, with its fields and methods in source order.
	 */
	public static final class ClassModel {
		public String name;
		public List<Field> fields = new ArrayList<Field>();
		public List<Method> methods = new ArrayList<Method>();
		
		/**
		 * Linear scan that returns the first method with the given name, so with overloads only
		 * the first declared one is used for named-argument reordering.
		 */
		public Method findMethod(String n) {
			for (Method m : methods)
				if (m.name.equals(n))
					return m;
			// No method with that name: callers leave the call unchanged.
			return null;
		}
	}
	
	/** Modificatori Java da scartare nel riconoscimento firme.
	 *  NB: gli altri token in eccesso (tipo con spazi, es. "final int[] x")
	 *  vengono RICUCITI nel tipo, non scartati.
	 */
	private static final Set<String> MODIFIERS = new HashSet<String>(Arrays.asList("public", "private", "protected", "static", "final", "synchronized", "abstract", "transient", "volatile", "strictfp", "default"));
	
	/** Le parole seguite da '(' che NON sono chiamate a metodo. */
	private static final Set<String> CALL_KEYWORDS = new HashSet<String>(Arrays.asList("if", "for", "while", "switch", "catch", "synchronized", "return"));
	
	/** Annotazioni @evento riconosciute sui metodi. */
	private static final Set<String> EVENT_NAMES = new HashSet<String>(Arrays.asList("onStart", "onUpdate", "onDestroy", "onClick", "onMouseMove", "onKeyPress", "WhenStartClone"));
	
	/** Registry GLOBALE di tutte le classi del progetto, usato per risolvere
	 *  le chiamate (anche tra file diversi) e le invocazioni di classe. */
	private static final Map<String, ClassModel> registry = new LinkedHashMap<String, ClassModel>();
	
	/**
	 * Must be called between builds: the registry otherwise outlives every process call, and
	 * because process uses putIfAbsent, older models of a class would keep winning.
	 */
	public static void resetGlobalRegistry() {
		registry.clear();
	}
	
	/** Scansiona UN'unità sorgente e ne registra le classi nel registry
	 *  globale (stesso meccanismo di parseClasses usato nella FASE A). */
	public static void scanFileIntoRegistry(String rawSource) {
		// Import lines are removed exactly as process removes them, so the parse sees the same
		// text; put replaces any model already registered under the same class name.
		String stripped = IMPORT_JVL.matcher(rawSource).replaceAll("");
		for (ClassModel c : parseClasses(stripped)) {
			registry.put(c.name, c);
		}
	}
	
	/**
	 * Names taken from 'import: resources.vj.Name;' lines of the source currently being processed,
	 * kept in insertion order without duplicates; generateVjWrappers reads them at the end of
	 * process.
	 */
	private static final Set<String> vjObjImports = new LinkedHashSet<String>();
	
	/**
	 * process and processVjImportsOnly already clear this set at their start.
	 */
	public static void resetTagRegistry() {
		vjObjImports.clear();
	}
	
	public static String defaultClassTemplate(String className) {
		// Main gets a method Main(String[] args), which emitClass recognizes as the entry point
		// and emits as main.
		if (className.equals("Main")) {
			return "class Main {\n"
					+ "\n"
					+ "    void Main(String[] args) {\n"
					+ "        System.print(\"Hello from Main!\");\n"
					+ "    }\n"
					+ "\n"
					+ "}\n";
		}
		// Other classes get start(), a non-event method without parameters, so emitClass places it
		// in __jvlInvoke and "Name();" runs it.
		return "class " + className + " {\n"
				+ "\n"
				+ "    void start() {\n"
				+ "        System.print(\"Hello from " + className + "!\");\n"
				+ "    }\n"
				+ "\n"
				+ "}\n";
	}
	
	/* ============================= Pattern regex (badge chirurgici) ============================= */
	
	public static String[] JVL_KEYWORDS = {"class", "void", "System.print", "new", "args", "@onStart", "@onUpdate", "@onDestroy"};
	
	public static String[] JVL_IMPORTS = {"jvl.sintax", "resources.vj."};

	/** obj.getX (senza parentesi) ecc → obj.getX(). */
	private static final Pattern OBJ_GETTER = Pattern.compile("(\\w+)\\.(getX|getY|getRotation|getLight|getBrightness|getDarkness|getColorR|getColorG|getColorB)(?![\\w(])");
	
	/**
	 * Group 1 is the text up to the first comma, and group 2 is the rest lazily up to the ')'
	 * before ';'. For example, scene.setpos(10, y+2); gives "10" and " y+2", so the first argument
	 * cannot itself contain a comma.
	 */
	private static final Pattern SCENE_SETPOS           = Pattern.compile("scene\\.setpos\\s*\\(([^,]+),([^;]+?)\\)\\s*;", Pattern.MULTILINE);

	/** Righe 'import: ...;' (es. jvl.sintax, resources.vj.Nome): rimosse prima del parsing. */
	private static final Pattern IMPORT_JVL = Pattern.compile("^\\s*import\\s*:\\s*([\\w.]+)\\s*;?\\s*$", Pattern.MULTILINE);
	
	/** obj.sleep(ms) → System.sleep(ms) (System.sleep e Thread.sleep esclusi). */
	private static final Pattern METHOD_SLEEP = Pattern.compile("\\b(?!System\\.sleep\\b|Thread\\.sleep\\b)(\\w+)\\.sleep\\s*\\(\\s*(\\d+)\\s*\\)\\s*;");
	
	/** KEY_<qualcosa> → _VJRuntime.isKeyDown(...) */
	private static final Pattern KEY_CONDITION          = Pattern.compile("(?<!\\.)\\bKEY_(\\w+)\\b");
	
	/**
	 * Only the call head is replaced; the arguments and closing parenthesis stay as written.
	 */
	private static final Pattern SYSTEM_PRINT           = Pattern.compile("System\\.print\\s*\\(", Pattern.MULTILINE);
	
	/** 'import: resources.vj.Nome;' — scena VJ riconosciuta come tag. */
	private static final Pattern IMPORT_VJ_OBJ          = Pattern.compile("^\\s*import\\s*:\\s*resources\\.vj\\.(\\w+)\\s*;?\\s*$", Pattern.MULTILINE);
	
	/**
	 * The (?!=) keeps a comparison such as x==1 from being read as a named argument x with value
	 * =1; DOTALL lets the value span several lines.
	 */
	private static final Pattern NAMED_ARG    = Pattern.compile("^([a-zA-Z_]\\w*)\\s*=(?!=)\\s*(.+)$", Pattern.DOTALL);
	
	/** 'class Nome {' in qualunque punto del sorgente mascherato. */
	private static final Pattern CLASS_START = Pattern.compile("\\bclass\\s+(\\w+)\\s*\\{");
	
	/**
	 * Plain Java import lines; they are gathered and re-emitted ahead of the classes because the
	 * emitted output is rebuilt only from class models.
	 */
	private static final Pattern LEADING_JAVA_IMPORT = Pattern.compile("^\\s*import\\s+[\\w.*]+\\s*;\\s*$", Pattern.MULTILINE);
	
	/**
	 * Testa di chiamata dentro un corpo di METODO: opzionale 'Classe.' prefisso,
	 * nome metodo, '(' aperta. Esclude se preceduto da '.' o altro identificatore
	 * (niente catene di chiamate).
	 */
	private static final Pattern CALL_HEAD = Pattern.compile("(?<![\\w.])(?:([A-Z]\\w*)\\.)?([a-zA-Z_]\\w*)\\s*\\(");
	
	/* ============================= API pubblica ============================= */
	
	/** is3D è dedotto dal sorgente (VJObject3D / _VJRuntime3D). */
	public static String process(String source, String fileName) {
		// Plain substring test over the whole source, so a mention inside a comment or string also
		// switches to the 3D runtime.
		boolean is3D = source.contains("VJObject3D") || source.contains("_VJRuntime3D");
		return process(source, fileName, is3D);
	}
	
	/** is3D seleziona _VJRuntime3D al posto di _VJRuntime. */
	public static String process(String source, String fileName, boolean is3D) {
		// Cleared per call so wrappers from a previous file are not appended again.
		vjObjImports.clear();
		// Collected before IMPORT_JVL runs, because that pattern also deletes the resources.vj
		// import lines.
		collectVjImports(source);
		
		String stripped = IMPORT_JVL.matcher(source).replaceAll("");
		List<ClassModel> classes = parseClasses(stripped);
		String result;
		// Without any class the text skips emission and receives only the regex passes below.
		if (classes.isEmpty()) {
			result = stripped;
		} else {
			// A model already registered, for example by scanFileIntoRegistry, is kept instead of
			// this one.
			for (ClassModel c : classes)
				registry.putIfAbsent(c.name, c);
			
			StringBuilder leading = new StringBuilder();
			// MULTILINE lets every matching line anywhere in the source count, not only lines at
			// the top.
			Matcher li = LEADING_JAVA_IMPORT.matcher(stripped);
			while (li.find())
				leading.append(li.group().trim()).append("\n");
			
			// Any text outside class bodies, other than Java import lines, does not appear in the
			// output.
			StringBuilder out = new StringBuilder();
			if (leading.length() > 0) out.append(leading).append("\n");
			for (ClassModel cls : classes)
				out.append(emitClass(cls, is3D)).append("\n");
			result = out.toString();
		}
		// Badge chirurgici (System.print, sleep, KEY_X, getter, sceneSetpos):
		result = SYSTEM_PRINT.matcher(result).replaceAll("System.out.println(");
		result = transformSleep(result);
		result = transformKeyConditions(result, is3D);
		result = transformGetters(result);
		result = transformSceneSetpos(result);
		
		// Wrapper classes for the imported VJ objects follow all emitted classes in the same
		// output.
		if (!vjObjImports.isEmpty()) result += "\n" + generateVjWrappers();
		return result;
	}
	
	/** Solo le trasformazioni VJ, senza parsing delle classi. */
	public static String processVjImportsOnly(String source, boolean is3D) {
		// Unlike process, this parses no classes, leaves System.print untouched, runs sleep last
		// and removes only the resources.vj import lines.
		vjObjImports.clear();
		collectVjImports(source);
		String result = IMPORT_VJ_OBJ.matcher(source).replaceAll("");
		result = transformKeyConditions(result, is3D);
		result = transformGetters(result);
		result = transformSceneSetpos(result);
		result = transformSleep(result);
		if (!vjObjImports.isEmpty()) result += "\n" + generateVjWrappers();
		return result;
	}
	
	/* ============================= FASE A: parsing classi ============================= */
	
	public static List<ClassModel> parseClasses(String source) {
		List<ClassModel> result = new ArrayList<ClassModel>();
		// Class headers are searched in the masked text so 'class X {' inside comments or strings
		// is ignored, while findMatching runs on the original text because it skips comments and
		// literals itself.
		char[] mask = maskNonCode(source);
		String masked = new String(mask);
		
		Matcher cm = CLASS_START.matcher(masked);
		// The matcher resumes after each '{', so a class declared inside another body is also
		// found and returned as a model of its own.
		while (cm.find()) {
			String className = cm.group(1);
			int openIdx = cm.end() - 1;
			int closeIdx = findMatching(source, openIdx);
			// A class with unbalanced braces is skipped and the search goes on.
			if (closeIdx < 0) continue;
			String bodySrc = source.substring(openIdx + 1, closeIdx);
			
			ClassModel cls = new ClassModel();
			cls.name = className;
			parseClassBody(bodySrc, cls);
			result.add(cls);
		}
		return result;
	}
	
	/** Nome della classe che CONTIENE l'offset dato (per risoluzione scoping), o null. */
	public static String currentClassName(String source, int caretPos) {
		// Every class whose body holds the caret overwrites best, and later headers start later,
		// so with nesting the innermost class wins. For "class A { }" the braces sit at 8 and 10,
		// so caret 9 or 10 gives "A" and caret 8 gives null.
		char[] mask = maskNonCode(source);
		String masked = new String(mask);
		Matcher cm = CLASS_START.matcher(masked);
		String best = null;
		while (cm.find()) {
			int openIdx = cm.end() - 1;
			if (openIdx > caretPos) continue;
			int closeIdx = findMatching(source, openIdx);
			if (closeIdx < 0) continue;
			if (caretPos > openIdx && caretPos <= closeIdx) best = cm.group(1);
		}
		return best;
	}
	
	/**
	 * Walks the masked body with index i; each loop pass consumes one annotation, a stray ';', a
	 * method or a field. Decisions read the mask, while extracted text comes from the original
	 * body so string contents are kept.
	 */
	private static void parseClassBody(String body, ClassModel cls) {
		char[] mask = maskNonCode(body);
		int n = body.length();
		int i = 0;

		// Survives whitespace and further annotations, where the last one wins, and is cleared
		// once any member has been read.
		String pendingEvent = null; // annotazione @evento pendente per il prossimo elemento
		while (i < n) {
			while (i < n && Character.isWhitespace(mask[i]))
				i++;
			if (i >= n) break;

			if (mask[i] == '@') { // annotazione
				int start = i + 1;
				int j = start;
				while (j < n && (Character.isLetterOrDigit(mask[j]) || mask[j] == '_'))
					j++;
				// Only the annotation word is read; the switch to eventName happens when the next
				// method is built.
				pendingEvent = body.substring(start, j);
				i = j;
				continue;
			}
			if (mask[i] == ';') { // ';' vagante dopo membro innestato
				i++;
				continue;
			}

			// Scandisce la testa fino al primo '(' '=' ';'
			int headStart = i;
			int j = i;
			char stop = '\0';
			// The first of '(' '=' ';' decides the member kind: "void f(int a)" stops at '(' as a
			// method, "int x = 5;" at '=' and "int y;" at ';' as fields.
			while (j < n) {
				char c = mask[j];
				if (c == '(' || c == '=' || c == ';') {
					stop = c;
					break;
				}
				j++;
			}
			// Trailing text with none of the three characters is ignored.
			if (j >= n) break;
			String head = body.substring(headStart, j).trim();
			// An empty head before '=' or ';' is skipped, but an empty head before '(' still goes
			// on as a method.
			if (head.isEmpty() && stop != '(') {
				i = j + 1;
				continue;
			}

			if (stop == '(') { // metodo
				String[] tn = splitTypeAndName(head);
				// A one-word head such as "start" yields an empty type, which becomes void.
				String returnType = tn[0].isEmpty() ? "void" : tn[0];
				String name = tn[1];
				int openParen = j;
				int closeParen = findMatching(body, openParen);
				if (closeParen < 0) break;
				String paramsRaw = body.substring(openParen + 1, closeParen);
				List<Param> params = parseParams(paramsRaw);

				int k = closeParen + 1;
				while (k < n && Character.isWhitespace(mask[k]))
					k++;
				// A 'throws' clause runs up to the body or the ';' of a bodiless declaration.
				String throwsClause = null;
				// 'throws' counts only as a whole word: the character after it must not be part of
				// an identifier, and at least one character must follow it.
				if (body.startsWith("throws", k) && k + 6 < n && !Character.isJavaIdentifierPart(mask[k + 6])) {
					int t = k + 6;
					while (t < n && mask[t] != '{' && mask[t] != ';')
						t++;
					throwsClause = body.substring(k + 6, t).trim();
					k = t;
				}
				// With a body, the method is recorded and scanning resumes after its closing
				// brace.
				if (k < n && mask[k] == '{') {
					int bodyOpen = k;
					int bodyClose = findMatching(body, bodyOpen);
					if (bodyClose < 0) break;
					String methodBody = body.substring(bodyOpen + 1, bodyClose);

					Method m = new Method();
					m.returnType = returnType;
					m.name = name;
					m.params = params;
					m.body = methodBody;
					m.throwsClause = throwsClause;
					m.eventName = (pendingEvent != null && EVENT_NAMES.contains(pendingEvent)) ? pendingEvent : null;
					cls.methods.add(m);
					i = bodyClose + 1;
				} else {
					// Dichiarazione di metodo senza corpo ('abstract', interfaccia): la saltiamo
					int semi = body.indexOf(';', closeParen);
					// With no ';' after the parameter list, the rest of the class body is
					// consumed.
					i = (semi < 0) ? n : semi + 1;
				}
				pendingEvent = null;
			} else {
				// Campo: head = "tipo nome" [= expr]
				String[] tn = splitTypeAndName(head);
				// A head made only of modifiers has no name and is skipped.
				if (tn[1].isEmpty()) {
					i = j + 1;
					continue;
				}
				Field f = new Field();
				f.type = tn[0];
				f.name = tn[1];
				if (stop == '=') {
					// The end search ignores ';' inside brackets, so "Runnable r = () -> { go();
					// };" keeps the whole lambda as its init.
					int semi = findStatementEnd(mask, j);
					f.initExpr = body.substring(j + 1, semi).trim();
					i = semi + 1;
				} else {
					// Stop at ';': a field without an initializer.
					i = j + 1;
				}
				cls.fields.add(f);
				pendingEvent = null;
			}
		}
	}

	/** Fine statement top-level ';' ignorando parentesi tonde/quadre/graffe innestate. */
	private static int findStatementEnd(char[] mask, int from) {
		// All three bracket kinds share one depth counter without checking their pairing.
		int depth = 0;
		for (int k = from; k < mask.length; k++) {
			char c = mask[k];
			if (c == '(' || c == '[' || c == '{') depth++;
			else if (c == ')' || c == ']' || c == '}') depth--;
			else if (c == ';' && depth == 0) return k;
		}
		// No top-level ';' found: the caller then takes the initializer up to the end of the body.
		return mask.length;
	}

	/**
	 * Split type+name da una "testa" dove il tipo può contenere più parole.
	 * Regola: l'ULTIMA parola è il nome; tutto il resto (modificatori filtrati)
	 * è il tipo, ricucito con uno spazio.
	 */
	private static String[] splitTypeAndName(String head) {
		// Example: "public final Map<String, Integer> m" splits into Map<String, Integer> and m
		// after the modifiers are dropped, because the whitespace split pieces are joined back
		// with one space.
		String[] raw = head.trim().split("\\s+");
		List<String> parts = new ArrayList<String>();
		for (String p : raw)
			if (!p.isEmpty() && !MODIFIERS.contains(p)) parts.add(p);
		if (parts.isEmpty()) return new String[] { "", "" };
		if (parts.size() == 1) return new String[] { "", parts.get(0) };
		String name = parts.get(parts.size() - 1);
		StringBuilder type = new StringBuilder();
		for (int i = 0; i < parts.size() - 1; i++) {
			if (i > 0) type.append(' ');
			type.append(parts.get(i));
		}
		return new String[] { type.toString(), name };
	}

	private static List<Param> parseParams(String raw) {
		List<Param> list = new ArrayList<Param>();
		String trimmed = raw.trim();
		if (trimmed.isEmpty()) return list;
		for (String p : splitTopLevelCommas(trimmed)) {
			String pt = p.trim();
			if (pt.isEmpty()) continue;
			// A parameter written as args[0] becomes the typed parameter String[] args, which
			// emitClass can then treat as an entry point.
			if (pt.equals("args[0]")) { // unico unpack ammesso senza tipo
				list.add(new Param("String[]", "args"));
				continue;
			}
			String[] tn = splitTypeAndName(pt);
			// A segment made only of modifiers yields no name and is dropped.
			if (!tn[1].isEmpty()) list.add(new Param(tn[0], tn[1]));
		}
		return list;
	}

	/**
	 * Counts < and > as nesting, so the comma inside a generic type stays whole: "Map<K, V> m, int
	 * n" gives two parts.
	 */
	private static List<String> splitTopLevelCommas(String s) {
		List<String> out = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(' || c == '[' || c == '<' || c == '{') depth++;
			else if (c == ')' || c == ']' || c == '>' || c == '}') depth--;
			else if (c == ',' && depth == 0) {
				out.add(s.substring(start, i));
				start = i + 1;
			}
		}
		// The last segment is always added, so empty input gives one empty string; parseParams
		// returns before that case.
		out.add(s.substring(start));
		return out;
	}

	/* ============================= FASE B: chiamate nominate ============================= */

	/**
	 * Trasforma le chiamate dentro il corpo di un metodo:
	 * - Nome(); dove Nome è una classe del registry → Nome.__jvlInvoke()
	 * - Foo.bar(y=3, x=1) / bar(y=3, x=1) → argomenti riordinati secondo i
	 *   parametri del metodo (in Foo o nella classe corrente), solo se TUTTI
	 *   gli argomenti sono nominati e coprono tutti i parametri.
	 */
	private static String transformCallsInBody(String body, String currentClass) {
		// Call heads are searched in the masked text, so calls inside strings and comments never
		// match. The output is built from slices of the original body between lastEnd and each
		// match, so unmatched text is copied unchanged.
		char[] mask = maskNonCode(body);
		String masked = new String(mask);
		StringBuilder out = new StringBuilder();
		int n = body.length();
		Matcher m = CALL_HEAD.matcher(masked);
		int lastEnd = 0;
		// find(lastEnd) restarts the search at lastEnd. After a rewrite lastEnd jumps past the
		// ')', so the arguments are not scanned again; when nothing changes, lastEnd stops just
		// after '(' and calls nested in the arguments are still visited.
		while (lastEnd <= n && m.find(lastEnd)) {
			String clsName = m.group(1);
			String meth = m.group(2);
			int parenOpen = m.end() - 1;
			// Keywords such as if, while or return followed by '(' are copied as they are.
			if (clsName == null && CALL_KEYWORDS.contains(meth)) {
				out.append(body, lastEnd, m.end());
				lastEnd = m.end();
				continue;
			}
			int parenClose = findMatching(body, parenOpen);
			// Unbalanced parentheses end the scan; the remaining text is appended after the loop.
			if (parenClose < 0) {
				out.append(body, lastEnd, m.end());
				lastEnd = m.end();
				break;
			}
			int before = m.start();
			// Looks at up to four characters before the name, so the check sees "new Foo(" and
			// constructor calls are never rewritten.
			String prefixTrim = body.substring(Math.max(0, before - 4), before).trim();
			boolean isNew = prefixTrim.endsWith("new");
			String argsRaw = body.substring(parenOpen + 1, parenClose);

			// Invocazione di classe: Nome();
			if (!isNew && clsName == null && argsRaw.trim().isEmpty() && registry.containsKey(meth)) {
				int k = parenClose + 1;
				while (k < n && Character.isWhitespace(body.charAt(k)))
					k++;
				if (k < n && body.charAt(k) == ';') {
					out.append(body, lastEnd, m.start());
					out.append(meth).append(".__jvlInvoke()");
					lastEnd = parenClose + 1;
					continue;
				}
			}

			// Argomenti nominati
			if (!isNew) {
				// The qualifier, which CALL_HEAD only accepts when capitalized, names the target
				// class; without one the current class is used, and an unregistered class leaves
				// the call unchanged.
				ClassModel targetClass = (clsName != null) ? registry.get(clsName) : registry.get(currentClass);
				Method targetMethod = (targetClass != null) ? targetClass.findMethod(meth) : null;
				if (targetMethod != null && !targetMethod.params.isEmpty() && !argsRaw.trim().isEmpty()) {
					List<String> args = splitTopLevelCommasAware(argsRaw);
					Map<String, String> named = new LinkedHashMap<String, String>();
					boolean allNamed = true;
					for (String a : args) {
						Matcher nm = NAMED_ARG.matcher(a.trim());
						if (!nm.matches()) {
							allNamed = false;
							break;
						}
						named.put(nm.group(1), nm.group(2));
					}
					// Example: for move(int x, int y), the call move(y=3, x=1) gives named {y=3,
					// x=1}; both sizes are 2 and the values are ordered by parameter, giving
					// move(1, 3). A positional argument or a repeated name, where the map keeps
					// the last and the size shrinks, leaves the call unchanged.
					if (allNamed && named.size() == targetMethod.params.size()) {
						StringBuilder newArgs = new StringBuilder();
						boolean ok = true;
						for (int pi = 0; pi < targetMethod.params.size(); pi++) {
							String val = named.get(targetMethod.params.get(pi).name);
							// An argument name that is not a parameter of the target method
							// cancels the rewrite.
							if (val == null) {
								ok = false;
								break;
							}
							if (pi > 0) newArgs.append(", ");
							newArgs.append(val);
						}
						if (ok) {
							// Copies the original text up to and including '(' and then the
							// reordered values.
							out.append(body, lastEnd, parenOpen + 1);
							out.append(newArgs).append(')');
							lastEnd = parenClose + 1;
							continue;
						}
					}
				}
			}
			// Nothing rewritten: copy only through '(' so the arguments are scanned for nested
			// calls.
			out.append(body, lastEnd, m.end());
			lastEnd = m.end();
		}
		out.append(body, Math.min(lastEnd, n), n);
		return out.toString();
	}

	/** Come splitTopLevelCommas, ma ignora virgole dentro stringhe e commenti. */
	private static List<String> splitTopLevelCommasAware(String s) {
		// Reads the mask so commas in strings do not split. It counts no < or >, so a comparison
		// such as a=x<y does not merge the following arguments into one.
		char[] mask = maskNonCode(s);
		List<String> out = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = mask[i];
			if (c == '(' || c == '[' || c == '{') depth++;
			else if (c == ')' || c == ']' || c == '}') depth--;
			else if (c == ',' && depth == 0) {
				out.add(s.substring(start, i));
				start = i + 1;
			}
		}
		out.add(s.substring(start));
		return out;
	}

	/** True se almeno un metodo del progetto ha un'annotazione @evento. */
	private static boolean anyEventHandlerInProject() {
		// Scans the whole registry, so a handler in a class from another registered file also
		// counts.
		for (ClassModel c : registry.values())
			for (Method m : c.methods)
				if (m.eventName != null) return true;
		return false;
	}

	private static String emitClass(ClassModel cls, boolean is3D) {
		// Event registration and the start call use the runtime chosen by is3D, except
		// WhenStartClone, which always uses _VJRuntime.
		String runtimeClass = is3D ? "_VJRuntime3D" : "_VJRuntime";
		StringBuilder sb = new StringBuilder();
		sb.append("public class ").append(cls.name).append(" {\n");

		// Campi (emessi come public static)
		for (Field f : cls.fields) {
			// Every field becomes public static, because all emitted methods are static and read
			// fields directly.
			sb.append("    public static ").append(f.type.isEmpty() ? "Object" : f.type).append(' ').append(f.name);
			if (f.initExpr != null) sb.append(" = ").append(f.initExpr);
			sb.append(";\n");
		}

		// Metodi
		List<Method> groupInvokeCandidates = new ArrayList<Method>();
		StringBuilder staticBlock = new StringBuilder();
		for (Method m : cls.methods) {
			// Chiamate nominate e invocazioni di classe; i pattern VJ restano per dopo
			String transformedBody = transformCallsInBody(m.body, cls.name);
			// The entry point is a method with exactly one String[] parameter that is named
			// "main", or named "Main" inside class Main (the shape defaultClassTemplate produces).
			// It is always emitted as "public static void main(String[] args)" whatever return
			// type was written, and another parameter name becomes a local alias of args. It is
			// neither registered for events nor called by __jvlInvoke.
			boolean isEntry = (m.params.size() == 1 && "String[]".equals(m.params.get(0).type) && ((cls.name.equals("Main") && m.name.equals("Main")) || m.name.equals("main")));
			if (isEntry) {
				sb.append("    public static void main(String[] args) {\n");
				String argName = m.params.get(0).name;
				if (!argName.equals("args")) sb.append("        String[] ").append(argName).append(" = args;\n");
				sb.append(indent(transformedBody));
				// The runtime is started after the body, and only when some registered method has
				// an event annotation.
				if (anyEventHandlerInProject()) sb.append("\n        ").append(runtimeClass).append(".start();");
				sb.append("\n    }\n");
				continue;
			}
			String rt = (m.returnType != null && !m.returnType.isEmpty()) ? m.returnType : "void";
			sb.append("    public static ").append(rt).append(' ').append(m.name).append('(').append(joinParams(m.params)).append(") ");
			if (m.throwsClause != null) sb.append("throws ").append(m.throwsClause).append(' ');
			sb.append("{\n").append(indent(transformedBody)).append("\n    }\n");
			// Event methods are registered in the static block, and non-event methods without
			// parameters go into __jvlInvoke; methods with parameters are called by neither.
			if (m.eventName != null) appendEventRegistration(staticBlock, m, runtimeClass);
			else if (m.params.isEmpty()) groupInvokeCandidates.add(m);
		}

		// __jvlInvoke: chiama in ordine i metodi non-evento a zero argomenti
		sb.append("    /** Generato: eseguito quando si scrive `").append(cls.name).append("();` — chiama in ordine i metodi non-evento a zero argomenti. */\n");
		// Always emitted, even with no candidates, so "Name();" compiles for any registered class.
		sb.append("    public static void __jvlInvoke() {\n");
		for (Method m : groupInvokeCandidates)
			sb.append("        ").append(m.name).append("();\n");
		sb.append("    }\n");

		// Registrazione eventi all'init della classe
		if (staticBlock.length() > 0) sb.append("    static {\n").append(staticBlock).append("    }\n");

		sb.append("}\n");
		return sb.toString();
	}

	private static void appendEventRegistration(StringBuilder sb, Method m, String runtimeClass) {
		// onKeyPress forwards a key argument and WhenStartClone a clone argument; onDestroy uses a
		// JVM shutdown hook instead of the runtime. Every name in EVENT_NAMES has a case here.
		switch (m.eventName) {
		case "onStart":
			sb.append("        ").append(runtimeClass).append(".registerOnStart(() -> ").append(m.name).append("());\n");
			break;
		case "onUpdate":
			sb.append("        ").append(runtimeClass).append(".registerOnUpdate(() -> ").append(m.name).append("());\n");
			break;
		case "onClick":
			sb.append("        ").append(runtimeClass).append(".registerOnClick(() -> ").append(m.name).append("());\n");
			break;
		case "onMouseMove":
			sb.append("        ").append(runtimeClass).append(".registerOnMouseMove(() -> ").append(m.name).append("());\n");
			break;
		case "onKeyPress":
			sb.append("        ").append(runtimeClass).append(".registerOnKeyPress((k) -> ").append(m.name).append("(k));\n");
			break;
		case "onDestroy":
			sb.append("        Runtime.getRuntime().addShutdownHook(new Thread(() -> ").append(m.name).append("()));\n");
			break;
		case "WhenStartClone":
			sb.append("        _VJRuntime.registerOnCloneStart((c) -> ").append(m.name).append("(c));\n");
			break;
		}
	}

	private static String joinParams(List<Param> params) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			if (i > 0) sb.append(", ");
			// A parameter with an empty type is written with a leading space before its name.
			sb.append(params.get(i).type).append(' ').append(params.get(i).name);
		}
		return sb.toString();
	}

	/** Indenta ogni riga del corpo di 8 spazi. */
	private static String indent(String body) {
		// An empty body stays empty instead of becoming one indented blank line.
		if (body.isEmpty()) return "";
		// The -1 limit keeps trailing empty strings, so "a\nb\n" gives three lines and each of
		// them, the last empty one included, gets eight spaces.
		String[] lines = body.split("\n", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) sb.append('\n');
			sb.append("        ").append(lines[i]);
		}
		return sb.toString();
	}

	/* ============================= Utility: origine-aware scanning ============================= */

	/**
	 * Maschera i caratteri non-codice (commenti, stringhe/char letterali) con spazi,
	 * mantenendo invariati gli offset.
	 * Serve a non "vedere" graffe/chiamate dentro commenti e stringhe.
	 */
	static char[] maskNonCode(String s) {
		// Returns an array as long as the input, so offsets found in the mask index the original
		// text. Escapes blank two characters so \" does not end a string, and an unterminated
		// comment or literal is blanked to the end.
		char[] out = s.toCharArray();
		int n = out.length;
		int i = 0;
		while (i < n) {
			char c = out[i];
			if (c == '/' && i + 1 < n && out[i + 1] == '/') { // commento riga
				int j = i;
				// The loop stops at '\n', so a line comment keeps its newline.
				while (j < n && out[j] != '\n') {
					out[j] = ' ';
					j++;
				}
				i = j;
			} else if (c == '/' && i + 1 < n && out[i + 1] == '*') { // commento blocco
				int j = i;
				out[j] = ' ';
				out[j + 1] = ' ';
				j += 2;
				while (j + 1 < n && !(out[j] == '*' && out[j + 1] == '/')) {
					out[j] = ' ';
					j++;
				}
				if (j + 1 < n) {
					out[j] = ' ';
					out[j + 1] = ' ';
					j += 2;
				} else if (j < n) {
					out[j] = ' ';
					j++;
				}
				i = j;
			} else if (c == '"') { // stringa
				int j = i + 1;
				out[i] = ' ';
				while (j < n && out[j] != '"') {
					if (out[j] == '\\' && j + 1 < n) {
						out[j] = ' ';
						out[j + 1] = ' ';
						j += 2;
					} else {
						out[j] = ' ';
						j++;
					}
				}
				if (j < n) {
					out[j] = ' ';
					j++;
				}
				i = j;
			} else if (c == '\'') { // char
				int j = i + 1;
				out[i] = ' ';
				while (j < n && out[j] != '\'') {
					if (out[j] == '\\' && j + 1 < n) {
						out[j] = ' ';
						out[j + 1] = ' ';
						j += 2;
					} else {
						out[j] = ' ';
						j++;
					}
				}
				if (j < n) {
					out[j] = ' ';
					j++;
				}
				i = j;
			} else {
				i++;
			}
		}
		return out;
	}

	/**
	 * Trova la parentesi ('}' ')' ']') corrispondente a {@code openIdx}, SALTANDO
	 * commenti, stringhe e char letterali. -1 se non trovata (sbilanciate).
	 */
	private static int findMatching(String s, int openIdx) {
		// Skips comments and literals in the raw text itself, so it needs no mask. Counting starts
		// at openIdx, so the opener makes depth 1. Any opener other than '{' or '(' is treated as
		// '['. Example: in "f(a(b))" from index 1, depth goes 1, 2, 1, 0, and 6 is returned.
		char open = s.charAt(openIdx);
		char close = (open == '{') ? '}' : (open == '(') ? ')' : ']';
		int depth = 0;
		int i = openIdx;
		int n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (c == '/' && i + 1 < n && s.charAt(i + 1) == '/') {
				int nl = s.indexOf('\n', i);
				i = (nl < 0) ? n : nl + 1;
				continue;
			}
			if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
				int end = s.indexOf("*/", i + 2);
				i = (end < 0) ? n : end + 2;
				continue;
			}
			if (c == '"') {
				i = skipStringLiteral(s, i, '"');
				continue;
			}
			if (c == '\'') {
				i = skipStringLiteral(s, i, '\'');
				continue;
			}
			if (c == open)
				depth++;
			else if (c == close) {
				depth--;
				if (depth == 0) return i;
			}
			i++;
		}
		return -1;
	}

	/** Salta un letterale quotato (rispetta l'escape '\\'). */
	private static int skipStringLiteral(String s, int i, char quote) {
		// Returns the index just after the closing quote, or n when the literal never closes; a
		// backslash skips the next character.
		int n = s.length();
		i++; // salta apertura
		while (i < n) {
			char c = s.charAt(i);
			if (c == '\\') {
				i += 2;
				continue;
			}
			if (c == quote) return i + 1;
			i++;
		}
		return n;
	}

	/* ============================= Pass 2: tag-system (resources.vj.*) ============================= */

	private static void collectVjImports(String source) {
		// Fills vjObjImports with the name after resources.vj. on every import line.
		Matcher m = IMPORT_VJ_OBJ.matcher(source);
		while (m.find()) {
			vjObjImports.add(m.group(1));
		}
	}

	private static String transformSceneSetpos(String source) {
		// quoteReplacement keeps $ and \ in the arguments literal. Each argument is wrapped in
		// parentheses, so scene.setpos(10, y+2); prints "+(10)+" "+(y+2)+" and y+2 is added before
		// being concatenated.
		StringBuffer sb = new StringBuffer();
		Matcher m = SCENE_SETPOS.matcher(source);
		while (m.find()) {
			String x = m.group(1).trim();
			String y = m.group(2).trim();
			String replacement = "_VJRuntime.print(\"##VJ_CMD## SCENE_SETPOS \"+(" + x + ")+\" \"+(" + y + "));_VJRuntime._flush();";
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String transformKeyConditions(String source, boolean is3D) {
		String runtimeClass = is3D ? "_VJRuntime3D" : "_VJRuntime";
		StringBuffer sb = new StringBuffer();
		Matcher m = KEY_CONDITION.matcher(source);
		// The mask is built once from the input, and match offsets refer to the input, so a KEY_
		// inside a string or comment, masked to a space, is skipped. The name is upper-cased:
		// KEY_space becomes isKeyDown("SPACE").
		char[] mask = maskNonCode(source);
		while (m.find()) {
			if (mask[m.start()] != 'K') continue;
			String key = m.group(1).toUpperCase();
			m.appendReplacement(sb, Matcher.quoteReplacement(runtimeClass + ".isKeyDown(\"" + key + "\")"));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** obj.getX → obj.getX() (getter scritti senza parentesi). */
	private static String transformGetters(String source) {
		StringBuffer sb = new StringBuffer();
		// The lookahead leaves obj.getX() and longer names such as obj.getXY unchanged, so running
		// the pass twice adds nothing.
		Matcher m = OBJ_GETTER.matcher(source);
		while (m.find()) {
			String obj = m.group(1);
			String getter = m.group(2);
			m.appendReplacement(sb, Matcher.quoteReplacement(obj + "." + getter + "()"));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String transformSleep(String source) {
		StringBuffer sb = new StringBuffer();
		// Only a plain integer literal argument matches: player.sleep(500); becomes
		// System.sleep(500);, while player.sleep(ms); stays as written.
		Matcher m = METHOD_SLEEP.matcher(source);
		while (m.find()) {
			String ms = m.group(2);
			m.appendReplacement(sb, Matcher.quoteReplacement("System.sleep(" + ms + ");"));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String generateVjWrappers() {
		StringBuilder sb = new StringBuilder();
		// One wrapper class per imported name, in import order.
		for (String objName : vjObjImports) {
			sb.append(generateVjObjectWrapper(objName)).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Wrapper statico per l'oggetto VJ importato, metodi static.
	 * _localX/_localY mantengono la posizione corrente (partendo dal .vj se esiste).
	 */
	private static String generateVjObjectWrapper(String name) {
		// The generated class keeps position, size, rotation and slide in static fields. Its
		// static initializer loads the first existing .vj file among the candidate paths and
		// mirrors the values into the runtime. Setters send a scene command and update the runtime
		// values and bounding box. getX, getY and getRotation return the local copies, while light
		// and colour getters read the runtime. setSlide clamps to 0..100, and setpos(double)
		// truncates to int.
		return "class " + name + " {\n" +
			   "    private static final String _N = \"" + name + "\";\n" +
			   "    private static double _localX = 0, _localY = 0;\n" +
			   "    private static double _localRot = 0;\n" +
			   "    private static double _localW = 60;\n" +
			   "    private static double _localH = 60;\n" +
			   "    private static int    _slide  = 0;\n" +
			   "\n" +
			   "    // Alla prima volta che questa classe viene usata, legge il file .vj salvato\n" +
			   "    // dall'editor visivo (posizione, dimensione, rotazione, colore, luce...) così i\n" +
			   "    // getter/setter partono dai valori REALI dell'oggetto invece che da 0/0/60x60.\n" +
			   "    static {\n" +
			   "        String[] _candidatePaths = {\n" +
			   "            \"main/resources/vj/\" + _N + \".vj\",\n" +
			   "            \"resources/vj/\" + _N + \".vj\",\n" +
			   "            \"main/resources/\" + _N + \".vj\",\n" +
			   "            \"resources/\" + _N + \".vj\"\n" +
			   "        };\n" +
			   "        for (String _p : _candidatePaths) {\n" +
			   "            java.io.File _f = new java.io.File(_p);\n" +
			   "            if (!_f.exists()) continue;\n" +
			   "            _VJUiRes.load(_p, (k, v) -> {\n" +
			   "                switch (k) {\n" +
			   "                    case \"x\" -> _localX = Double.parseDouble(v);\n" +
			   "                    case \"y\" -> _localY = Double.parseDouble(v);\n" +
			   "                    case \"rotation\" -> _localRot = Double.parseDouble(v);\n" +
			   "                    case \"w\" -> _localW = Double.parseDouble(v);\n" +
			   "                    case \"h\" -> _localH = Double.parseDouble(v);\n" +
			   "                    case \"slide\" -> _slide = (int) Double.parseDouble(v);\n" +
			   "                    case \"color\" -> {\n" +
			   "                        try {\n" +
			   "                            java.awt.Color _c = java.awt.Color.decode(v);\n" +
			   "                            _VJRuntime.setObjDouble(_N + \".colorR\", _c.getRed());\n" +
			   "                            _VJRuntime.setObjDouble(_N + \".colorG\", _c.getGreen());\n" +
			   "                            _VJRuntime.setObjDouble(_N + \".colorB\", _c.getBlue());\n" +
			   "                        } catch (Exception ignored) {}\n" +
			   "                    }\n" +
			   "                    case \"lightness\"  -> _VJRuntime.setObjDouble(_N + \".light\", Double.parseDouble(v));\n" +
			   "                    case \"brightness\" -> _VJRuntime.setObjDouble(_N + \".brightness\", Double.parseDouble(v));\n" +
			   "                    case \"darkness\"   -> _VJRuntime.setObjDouble(_N + \".darkness\", Double.parseDouble(v));\n" +
			   "                    default -> {}\n" +
			   "                }\n" +
			   "            });\n" +
			   "            _VJRuntime.setObjDouble(_N + \".x\", _localX);\n" +
			   "            _VJRuntime.setObjDouble(_N + \".y\", _localY);\n" +
			   "            _VJRuntime.setObjDouble(_N + \".rotation\", _localRot);\n" +
			   "            _VJRuntime.updateAABB(_N, _localX, _localY, _localW, _localH);\n" +
			   "            break;\n" +
			   "        }\n" +
			   "    }\n" +
			   "\n" +
			   "    public static void setSlide(int v) { _slide = Math.max(0, Math.min(100, v)); }\n" +
			   "    public static int  getSlide()      { return _slide; }\n" +
			   "\n" +
			   "    public static void setSize(int w, int h) {\n" +
			   "        _localW = w; _localH = h;\n" +
			   "        _VJRuntime.updateAABB(_N, _localX, _localY, _localW, _localH);\n" +
			   "    }\n" +
			   "\n" +
			   "    public static void setpos(int x, int y) {\n" +
			   "        _localX = x; _localY = y;\n" +
			   "        _VJRuntime.sendSceneCommand(\"OBJ_SETPOS \" + _N + \" \" + x + \" \" + y);\n" +
			   "        _VJRuntime.setObjDouble(_N + \".x\", x);\n" +
			   "        _VJRuntime.setObjDouble(_N + \".y\", y);\n" +
			   "        _VJRuntime.updateAABB(_N, x, y, _localW, _localH);\n" +
			   "    }\n" +
			   "    public static void setpos(double x, double y) { setpos((int)x, (int)y); }\n" +
			   "\n" +
			   "    public static void setX(int x) {\n" +
			   "        _localX = x;\n" +
			   "        _VJRuntime.sendSceneCommand(\"OBJ_SETX \" + _N + \" \" + x);\n" +
			   "        _VJRuntime.setObjDouble(_N + \".x\", x);\n" +
			   "        _VJRuntime.updateAABB(_N, _localX, _localY, _localW, _localH);\n" +
			   "    }\n" +
			   "    public static void setY(int y) {\n" +
			   "        _localY = y;\n" +
			   "        _VJRuntime.sendSceneCommand(\"OBJ_SETY \" + _N + \" \" + y);\n" +
			   "        _VJRuntime.setObjDouble(_N + \".y\", y);\n" +
			   "        _VJRuntime.updateAABB(_N, _localX, _localY, _localW, _localH);\n" +
			   "    }\n" +
			   "\n" +
			   "    public static void moveX(double dx) {\n" +
			   "        _localX += dx;\n" +
			   "        _VJRuntime.sendSceneCommand(\"OBJ_SETX \" + _N + \" \" + _localX);\n" +
			   "        _VJRuntime.setObjDouble(_N + \".x\", _localX);\n" +
			   "        _VJRuntime.updateAABB(_N, _localX, _localY, _localW, _localH);\n" +
			   "    }\n" +
			   "    public static void moveY(double dy) {\n" +
			   "        _localY += dy;\n" +
			   "        _VJRuntime.sendSceneCommand(\"OBJ_SETY \" + _N + \" \" + _localY);\n" +
			   "        _VJRuntime.setObjDouble(_N + \".y\", _localY);\n" +
			   "        _VJRuntime.updateAABB(_N, _localX, _localY, _localW, _localH);\n" +
			   "    }\n" +
			   "\n" +
			   "    public static void setRotation(double r) {\n" +
			   "        _localRot = r;\n" +
			   "        _VJRuntime.sendSceneCommand(\"OBJ_ROTATE \" + _N + \" \" + r);\n" +
			   "        _VJRuntime.setObjDouble(_N + \".rotation\", r);\n" +
			   "    }\n" +
			   "    public static void rotate(double dr) { setRotation(_localRot + dr); }\n" +
			   "\n" +
			   "    public static void setLight(int v) {\n" +
			   "        _VJRuntime.sendSceneCommand(\"OBJ_LIGHT \" + _N + \" \" + v);\n" +
			   "        _VJRuntime.setObjDouble(_N + \".light\", v);\n" +
			   "    }\n" +
			   "    public static void setBrightness(int v) {\n" +
			   "        _VJRuntime.sendSceneCommand(\"OBJ_BRIGHTNESS \" + _N + \" \" + v);\n" +
			   "        _VJRuntime.setObjDouble(_N + \".brightness\", v);\n" +
			   "    }\n" +
			   "    public static void setDarkness(int v) {\n" +
			   "        _VJRuntime.sendSceneCommand(\"OBJ_DARKNESS \" + _N + \" \" + v);\n" +
			   "        _VJRuntime.setObjDouble(_N + \".darkness\", v);\n" +
			   "    }\n" +
			   "    public static void setColor(int r, int g, int b) {\n" +
			   "        _VJRuntime.sendSceneCommand(\"OBJ_COLOR \" + _N + \" \" + r + \" \" + g + \" \" + b);\n" +
			   "        _VJRuntime.setObjDouble(_N + \".colorR\", r);\n" +
			   "        _VJRuntime.setObjDouble(_N + \".colorG\", g);\n" +
			   "        _VJRuntime.setObjDouble(_N + \".colorB\", b);\n" +
			   "    }\n" +
			   "    public static void setAlpha(int alpha) {\n" +
			   "        _VJRuntime.sendSceneCommand(\"OBJ_ALPHA \" + _N + \" \" + alpha);\n" +
			   "    }\n" +
			   "    public static void setVisible(boolean v) { setAlpha(v ? 255 : 0); }\n" +
			   "    public static void setScale(double sx, double sy) {\n" +
			   "        _VJRuntime.sendSceneCommand(\"OBJ_SCALE \" + _N + \" \" + sx + \" \" + sy);\n" +
			   "    }\n" +
			   "\n" +
			   "    public static double getX()          { return _localX; }\n" +
			   "    public static double getY()          { return _localY; }\n" +
			   "    public static double getRotation()   { return _localRot; }\n" +
			   "    public static double getLight()      { return _VJRuntime.getObjDouble(_N + \".light\"); }\n" +
			   "    public static double getBrightness() { return _VJRuntime.getObjDouble(_N + \".brightness\"); }\n" +
			   "    public static double getDarkness()   { return _VJRuntime.getObjDouble(_N + \".darkness\"); }\n" +
			   "    public static double getColorR()     { return _VJRuntime.getObjDouble(_N + \".colorR\"); }\n" +
			   "    public static double getColorG()     { return _VJRuntime.getObjDouble(_N + \".colorG\"); }\n" +
			   "    public static double getColorB()     { return _VJRuntime.getObjDouble(_N + \".colorB\"); }\n" +
			   "}\n";
	}

}
