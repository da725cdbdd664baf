/*
 * Strips MediaWiki markup from text. transform lexes the input with mwLexer, and getChunksToRemove
 * walks the tokens with a small state machine, recording half-open character ranges to drop.
 * buildNewText sorts and merges those ranges and replaces each one with a single space. Link
 * labels and template parameter values stay in the output. Parameter names, templates without a
 * named parameter and HTML tags are removed. A nested link or a template value is lexed with a
 * fresh LexingState while the enclosing one waits on a stack.
 */
package pl.edu.agh.x2r.xml.transformers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonToken;

import pl.edu.agh.x2r.xml.transformers.mw.mwLexer;

public class MediaWikiMarkupTransformer implements StringTransformer {

	/**
	 * Half-open range [start, end) of input characters to remove; equality is by both bounds.
	 */
	static class TextBlock {
		private int start;
		private int end;

		TextBlock(int start, int end) {
			this.start = start;
			this.end = end;
		}

		public int hashCode() {
			return start ^ end;
		};

		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof TextBlock)) {
				return false;
			}
			TextBlock tc = (TextBlock) obj;
			return this.start == tc.start && this.end == tc.end;
		}

		public String toString() {
			return "tc: " + start + "," + end;
		}
	}

	/**
	 * Ranges are stored in the order they are found, possibly overlapping, duplicated or empty;
	 * buildNewText sorts and merges them in place.
	 */
	static class TextBlockList {
		private List<TextBlock> coords = new ArrayList<TextBlock>();

		public void add(int start, int end) {
			coords.add(new TextBlock(start, end));
		}

		public TextBlockList() {
		}

		public List<TextBlock> getCoords() {
			return coords;
		}
	}

	/**
	 * For example, LINK_START at 0, PIPE at 7 and LINK_END at 16 record (0,8) and (16,18), so only
	 * the text between the pipe and the close survives.
	 */
	public String transform(String input) {
		ANTLRStringStream s = new ANTLRStringStream(input);
		mwLexer l = new mwLexer(s);
		TextBlockList ctx = new TextBlockList();
		getChunksToRemove(ctx, l);
		return buildNewText(ctx.coords, input);
	}

	private enum State {
		TEXT, IN_LINK, IN_TEMPLATE, IN_HTML
	};

	/**
	 * Each position field is -1 until the matching token is seen.
	 */
	private static class LexingState {
		private State state = State.TEXT;
		int lastLinkStart = -1;
		int lastLinkPipe = -1;
		int lastTemplateStart = -1;
		int lastTemplateEquals = -1;
		int lastTemplatePipe = -1;
		int lastHtmlStart = -1;
	}

	void getChunksToRemove(TextBlockList list, mwLexer l) {
		CommonToken t = null;
		LexingState ls = new LexingState();
		// Frames saved when a link opens inside a link or a template value begins; they are popped
		// when the inner part ends.
		ArrayList<LexingState> stateStack = new ArrayList<MediaWikiMarkupTransformer.LexingState>();
		while (( t = (CommonToken) l.nextToken()) != null) {
			switch (t.getType()) {
			case mwLexer.EOF: // end of input
				return;

			case mwLexer.LINK_START: // link open
				if (ls.state == State.TEXT) {
					ls.state = State.IN_LINK;
					ls.lastLinkStart = t.getStartIndex();
				} else if (ls.state == State.IN_LINK) {
					// The outer link's target up to its pipe is recorded now, because after the
					// inner link the outer frame restarts past the inner close.
					if (ls.lastLinkPipe > -1) {
						list.add(ls.lastLinkStart, ls.lastLinkPipe + 1);
					}
					stateStack.add(ls);
					ls = new LexingState();
					ls.lastLinkStart = t.getStartIndex();
					ls.state = State.IN_LINK;
				}
				break;
			case mwLexer.PIPE: // pipe
				if (ls.state == State.IN_LINK) {
					ls.lastLinkPipe = t.getStartIndex();
				} else if (ls.state == State.IN_TEMPLATE) {
					if (ls.lastTemplateEquals==-1) {												
						if (ls.lastTemplatePipe==-1) {
							// continue moves on to the next token, so the first pipe of a template
							// with no named parameter records nothing.
							continue;
						}
						list.add(ls.lastTemplatePipe, t.getStopIndex());
						ls.lastTemplatePipe = t.getStartIndex();
					}	else {
						if (ls.lastTemplatePipe==-1) {
							list.add(ls.lastTemplateStart, ls.lastTemplateEquals + 1);							
						} else {
							list.add(ls.lastTemplatePipe, ls.lastTemplateEquals + 1);	
						}
						ls.lastTemplatePipe = t.getStartIndex();	
					}	
				} else if (ls.state == State.TEXT && stateStack.size() > 0) {
					ls = stateStack.remove(stateStack.size()-1);
					ls.lastTemplatePipe = t.getStartIndex();
				}
				break;
			case mwLexer.LINK_END: // link close
				if (ls.state == State.IN_LINK) {
					if (ls.lastLinkPipe == -1) {
						// link without a pipe: drop only the brackets
						list.add(ls.lastLinkStart, ls.lastLinkStart + 2);
						list.add(t.getStartIndex(), t.getStartIndex() + 2);
					} else {
						// Start and pipe are equal only for a link resumed after a nested one,
						// whose target prefix was already recorded before the push.
						if (ls.lastLinkStart != ls.lastLinkPipe) {
							list.add(ls.lastLinkStart, ls.lastLinkPipe + 1);
						}
						list.add(t.getStartIndex(), t.getStartIndex() + 2);					
					}
					ls.state = State.TEXT;
					ls.lastLinkStart = -1;
					ls.lastLinkPipe = -1;
					
					// check if there was a parent link that we ignored 
					if (stateStack.size() > 0 && stateStack.get(stateStack.size()-1).state ==State.IN_LINK) {
						ls = stateStack.remove(stateStack.size()-1);
						// Both marks are placed just past the inner close, so the outer close
						// removes only its own closing token.
						ls.lastLinkStart = t.getStopIndex() + 1;
						ls.lastLinkPipe = t.getStopIndex() + 1;
					}
				} 
				break;
			case mwLexer.TEMPLATE_START: // template open
				if (ls.state == State.TEXT) {
					ls.state = State.IN_TEMPLATE;
					ls.lastTemplateStart = t.getStartIndex();
				}
				break;
			case mwLexer.TEMPLATE_END: // template close
				if (ls.state == State.IN_TEMPLATE) {
					// With no named parameter the whole template, up to the end of its closing
					// token, is removed.
					if (ls.lastTemplateEquals == -1) {
						list.add(ls.lastTemplateStart, t.getStartIndex()+2);
					}
					else if (ls.lastTemplatePipe == -1) {
						list.add(ls.lastTemplateStart, ls.lastTemplateEquals + 1);
					} else {
						list.add(ls.lastTemplatePipe, ls.lastTemplateEquals + 1);
					}
				} else if (ls.state == State.TEXT) {
					// closing a template value: drop the closing token and resume the parent
					list.add(t.getStartIndex(), t.getStopIndex() + 1);
					if (stateStack.size() > 0) {
						ls = stateStack.remove(stateStack.size()-1);	
					}				
				}					
				// This also resets a template frame just popped at its end, which closes the whole
				// template.
				ls.state = State.TEXT;
				ls.lastTemplateEquals = -1;
				ls.lastTemplatePipe = -1;
				ls.lastTemplateStart = -1;
				break;				
			case mwLexer.EQUALS: // template equals
				if (ls.state == State.IN_TEMPLATE) {
					ls.lastTemplateEquals = t.getStartIndex();
					if (ls.lastTemplatePipe == -1) {
						// The parameter name and its '=' are removed, starting at the template
						// opening or the last pipe.
						list.add(ls.lastTemplateStart, t.getStopIndex() + 1);
					} else {
						list
								.add(ls.lastTemplatePipe,
										t.getStopIndex() + 1);
					}
					// push the template state and lex the value with a fresh one
					stateStack.add(ls);
					ls = new LexingState();
				}
				break;
			case mwLexer.ANGLE_START: // html tag open
				if (ls.state == State.TEXT) {
					ls.state = State.IN_HTML;
					ls.lastHtmlStart = t.getStartIndex();
				}
				break;
			case mwLexer.ANGLE_END: // html tag close
				if (ls.state == State.IN_HTML) {
					// The tag is removed from its opening token through the end of its closing
					// token.
					list.add(ls.lastHtmlStart, t.getStopIndex() + 1);
					ls.state = State.TEXT;
					ls.lastHtmlStart = -1;
				}
				break;
			}
		}
	}

	/**
	 * For example, (8,10), (1,4), (0,2) and (6,6) on "abcdefghijkl" sort and merge to (0,4) and
	 * (8,10), giving " efgh kl".
	 */
	String buildNewText(List<TextBlock> chunksToRemove, String input) {
		Collections.sort(chunksToRemove, new Comparator<TextBlock>() {
			public int compare(TextBlock o1, TextBlock o2) {
				return o1.start - o2.start;
			}
		});
		int i = 0;

		//merge
		while (i < chunksToRemove.size() - 1) {
			TextBlock current = chunksToRemove.get(i);
			TextBlock next = chunksToRemove.get(i + 1);
			if (current.start == current.end) {
				chunksToRemove.remove(i);
			} else if (current.end >= next.start) {
				current.end = Math.max(current.end, next.end);
				chunksToRemove.remove(i + 1);
			} else {
				i++;
			}
		}

		StringBuilder result = new StringBuilder();

		i = 0;
		int inputIdx = 0;
		for (; i < chunksToRemove.size(); i++) {
			TextBlock current = chunksToRemove.get(i);
			if (inputIdx < current.start) {
				result.append(input.substring(inputIdx, current.start));
			}
			// Each removed range becomes one space so the words on either side do not run
			// together.
			result.append(" ");
			inputIdx = current.end;
		}
		if (inputIdx< input.length()) {
			result.append(input.substring(inputIdx));
		}
		return result.toString();
	}

}
