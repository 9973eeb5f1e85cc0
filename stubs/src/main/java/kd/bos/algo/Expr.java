/*
 * Part of the host platform stand-in (kd.bos.algo): the expressions that DataSet.filter/where/select take.
 * Supported: field names (dots allowed, case ignored), numbers, 'strings', null, true, false, + - * /,
 * = != <> > >= < <=, is [not] null, [not] in (...), and, or, not, parentheses, cast(x as Type).
 * Comparisons with null are unknown (null), as in SQL; a filter keeps the rows whose condition is true.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import kd.bos.store.Values;

final class Expr {
	interface Node {
		Object eval(Object[] row);
	}

	final Node node;
	final DataType type;
	/** The output name: the alias, else the field name for a plain field, else null. */
	final String name;

	private Expr(Node node, DataType type, String name) {
		this.node = node;
		this.type = type;
		this.name = name;
	}

	Object eval(Object[] row) {
		return node.eval(row);
	}

	Expr named(String newName) {
		return new Expr(node, type, newName);
	}

	/** One expression: a condition or a value. */
	static Expr parse(String text, RowMeta meta) {
		Parser p = new Parser(text, meta);
		Expr e = p.or();
		p.expectEnd();
		return e;
	}

	/** A select list: expressions separated by commas, each followed by an optional "as alias" or "alias". */
	static List<Expr> parseItems(String text, RowMeta meta) {
		List<Expr> items = new ArrayList<>();
		if (text == null || text.isBlank()) return items;
		Parser p = new Parser(text, meta);
		do {
			int start = p.peek().start;
			Expr e = p.or();
			int end = p.toks.get(p.pos - 1).end;
			String alias = null;
			if (p.keyword("as") || p.peek().kind == 'i') {
				alias = p.identifier();
			}
			items.add(alias != null ? e.named(alias) : e.name != null ? e : e.named(text.substring(start, end).trim()));
		} while (p.op(","));
		p.expectEnd();
		return items;
	}

	private record Tok(char kind, String text, int start, int end) {
		// kind: 'i' identifier, 'n' number, 's' string, 'o' operator, 'e' end
	}

	private static final class Parser {
		final String text;
		final RowMeta meta;
		final List<Tok> toks = new ArrayList<>();
		int pos;

		Parser(String text, RowMeta meta) {
			this.text = text;
			this.meta = meta;
			tokenize();
		}

		private void tokenize() {
			int i = 0, n = text.length();
			while (i < n) {
				char c = text.charAt(i);
				int start = i;
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '\'' || c == '"') {
					StringBuilder sb = new StringBuilder();
					i++;
					while (true) {
						if (i >= n) throw error("unclosed string");
						char d = text.charAt(i++);
						if (d != c) {
							sb.append(d);
						} else if (i < n && text.charAt(i) == c) {
							sb.append(c);
							i++;
						} else {
							break;
						}
					}
					toks.add(new Tok('s', sb.toString(), start, i));
				} else if (Character.isDigit(c)) {
					while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) i++;
					toks.add(new Tok('n', text.substring(start, i), start, i));
				} else if (Character.isLetter(c) || c == '_' || c == '$') {
					while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || "_.$".indexOf(text.charAt(i)) >= 0)) i++;
					toks.add(new Tok('i', text.substring(start, i), start, i));
				} else {
					String two = i + 1 < n ? text.substring(i, i + 2) : "";
					if (two.equals("<>") || two.equals("!=") || two.equals(">=") || two.equals("<=")) {
						i += 2;
					} else if ("=<>+-*/(),".indexOf(c) >= 0) {
						i++;
					} else {
						throw error("unexpected character '" + c + "'");
					}
					toks.add(new Tok('o', text.substring(start, i), start, i));
				}
			}
			toks.add(new Tok('e', "", n, n));
		}

		IllegalArgumentException error(String message) {
			return new IllegalArgumentException("DataSet expression \"" + text + "\": " + message);
		}

		Tok peek() {
			return toks.get(pos);
		}

		boolean keyword(String word) {
			Tok t = peek();
			if (t.kind == 'i' && t.text.equalsIgnoreCase(word)) {
				pos++;
				return true;
			}
			return false;
		}

		boolean op(String o) {
			Tok t = peek();
			if (t.kind == 'o' && t.text.equals(o)) {
				pos++;
				return true;
			}
			return false;
		}

		void expect(String o) {
			if (!op(o) && !keyword(o)) throw error("expected '" + o + "' at position " + peek().start);
		}

		void expectEnd() {
			if (peek().kind != 'e') throw error("unexpected '" + peek().text + "' at position " + peek().start);
		}

		String identifier() {
			Tok t = toks.get(pos++);
			if (t.kind != 'i') throw error("expected a name at position " + t.start);
			return t.text;
		}

		Expr or() {
			Expr l = and();
			while (keyword("or")) {
				Expr a = l, b = and();
				l = bool(row -> {
					Object x = a.eval(row), y = b.eval(row);
					if (Boolean.TRUE.equals(x) || Boolean.TRUE.equals(y)) return true;
					return x == null || y == null ? null : false;
				});
			}
			return l;
		}

		Expr and() {
			Expr l = not();
			while (keyword("and")) {
				Expr a = l, b = not();
				l = bool(row -> {
					Object x = a.eval(row), y = b.eval(row);
					if (Boolean.FALSE.equals(x) || Boolean.FALSE.equals(y)) return false;
					return x == null || y == null ? null : true;
				});
			}
			return l;
		}

		Expr not() {
			if (keyword("not")) {
				Expr e = not();
				return bool(row -> {
					Object v = e.eval(row);
					return v == null ? null : !Values.toBoolean(v);
				});
			}
			return comparison();
		}

		Expr comparison() {
			Expr l = additive();
			for (String o : new String[]{"=", "!=", "<>", ">=", "<=", ">", "<"}) {
				if (op(o)) {
					Expr r = additive();
					return bool(row -> {
						Object x = l.eval(row), y = r.eval(row);
						if (x == null || y == null) return null;
						int c = Values.compare(x, y);
						switch (o) {
							case "=": return c == 0;
							case ">=": return c >= 0;
							case "<=": return c <= 0;
							case ">": return c > 0;
							case "<": return c < 0;
							default: return c != 0;
						}
					});
				}
			}
			if (keyword("is")) {
				boolean negated = keyword("not");
				expect("null");
				return bool(row -> (l.eval(row) == null) != negated);
			}
			int save = pos;
			boolean negated = keyword("not");
			if (keyword("in")) {
				expect("(");
				List<Expr> list = new ArrayList<>();
				do {
					list.add(additive());
				} while (op(","));
				expect(")");
				return bool(row -> {
					Object v = l.eval(row);
					if (v == null) return null;
					for (Expr e : list) {
						Object w = e.eval(row);
						if (w != null && Values.compare(v, w) == 0) return !negated;
					}
					return negated;
				});
			}
			pos = save;
			return l;
		}

		Expr additive() {
			Expr l = term();
			while (peek().kind == 'o' && (peek().text.equals("+") || peek().text.equals("-"))) {
				l = arithmetic(toks.get(pos++).text.charAt(0), l, term());
			}
			return l;
		}

		Expr term() {
			Expr l = unary();
			while (peek().kind == 'o' && (peek().text.equals("*") || peek().text.equals("/"))) {
				l = arithmetic(toks.get(pos++).text.charAt(0), l, unary());
			}
			return l;
		}

		Expr unary() {
			if (op("-")) {
				Expr e = unary();
				return new Expr(row -> {
					Object v = e.eval(row);
					if (v == null) return null;
					return Values.isIntegral(v) ? (Object) (-Values.toLong(v)) : Values.toBigDecimal(v).negate();
				}, e.type.isIntegral() ? DataType.LongType : DataType.BigDecimalType, null);
			}
			if (op("+")) return unary();
			return primary();
		}

		Expr primary() {
			Tok t = toks.get(pos++);
			switch (t.kind) {
				case 'n':
					return constant(t.text.contains(".") ? new BigDecimal(t.text) : (Object) Long.valueOf(t.text));
				case 's':
					return constant(t.text);
				case 'o':
					if (t.text.equals("(")) {
						Expr e = or();
						expect(")");
						return new Expr(e.node, e.type, null);
					}
					break;
				case 'i':
					if (t.text.equalsIgnoreCase("null")) return constant(null);
					if (t.text.equalsIgnoreCase("true")) return constant(Boolean.TRUE);
					if (t.text.equalsIgnoreCase("false")) return constant(Boolean.FALSE);
					if (t.text.equalsIgnoreCase("cast") && op("(")) {
						Expr e = or();
						expect("as");
						DataType target = DataType.ofName(identifier());
						expect(")");
						return new Expr(row -> target.convert(e.eval(row)), target, null);
					}
					int index = meta.indexOf(t.text);
					Field field = meta.getField(index);
					return new Expr(row -> row[index], field.getDataType(), field.getName());
				default:
					break;
			}
			throw error("unexpected '" + t.text + "' at position " + t.start);
		}

		static Expr constant(Object value) {
			return new Expr(row -> value, DataType.ofValue(value), null);
		}

		static Expr bool(Node node) {
			return new Expr(node, DataType.BooleanType, null);
		}

		static Expr arithmetic(char o, Expr l, Expr r) {
			boolean integral = o != '/' && l.type.isIntegral() && r.type.isIntegral();
			return new Expr(row -> {
				Object a = l.eval(row), b = r.eval(row);
				if (a == null || b == null) return null;
				if (o != '/' && Values.isIntegral(a) && Values.isIntegral(b)) {
					long x = Values.toLong(a), y = Values.toLong(b);
					return o == '+' ? x + y : o == '-' ? x - y : x * y;
				}
				BigDecimal x = Values.toBigDecimal(a), y = Values.toBigDecimal(b);
				switch (o) {
					case '+': return x.add(y);
					case '-': return x.subtract(y);
					case '*': return x.multiply(y);
					default: return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
				}
			}, integral ? DataType.LongType : DataType.BigDecimalType, null);
		}
	}
}
