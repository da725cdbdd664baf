/*
 * Turns a character stream into eight delimiter tokens: the two-character literals "[[", "]]",
 * "{{", "}}" and the single characters '|', '=', '<', '>'. nextToken marks the stream, runs
 * mTokens at backtracking depth 1, and either emits the token or rewinds and skips one character.
 * mTokens picks a rule from the first character only, and each rule matches its literal and then
 * sets type. Because failures are flagged rather than thrown, any text that does not form a
 * delimiter is dropped one character at a time and never becomes a token. memoize and
 * alreadyParsedRule only consult the base class above depth 1.
 */
package pl.edu.agh.x2r.xml.transformers.mw;

import java.util.HashMap;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

public class mwLexer extends Lexer {
    /**
     * Token type codes; emit stamps one of the values 4 to 11 on each token, and a parser reading
     * this lexer's output has to use the same numbers.
     */
    public static final int ANGLE_START=10;
    public static final int TEMPLATE_START=7;
    public static final int TEMPLATE_END=8;
    public static final int ANGLE_END=11;
    public static final int LINK_START=4;
    public static final int PIPE=5;
    public static final int EQUALS=9;
    public static final int Tokens=12;
    public static final int EOF=-1;
    public static final int LINK_END=6;

    /**
     * Leaves input unset, so a character stream must be supplied, for example through
     * setCharStream, before nextToken is called.
     */
    public mwLexer() {;} 
    public mwLexer(CharStream input) {
        super(input);
        ruleMemo = new HashMap[17];
     }
    public String getGrammarFileName() { return "/home/builder/workspace/x2r-core/target/checkout/src/main/antlr/pl/edu/agh/x2r/xml/transformers/mw/mw.g"; }

    public Token nextToken() {
        while (true) {
            // End of input is checked before any rule runs, so once the stream is exhausted every
            // further call returns the EOF token.
            if ( input.LA(1)==CharStream.EOF ) {
                return Token.EOF_TOKEN;
            }
            // Per-token state is reset here so that emit builds the token from this start position
            // rather than from the previous token's.
            token = null;
        	channel = Token.DEFAULT_CHANNEL;
            tokenStartCharIndex = input.index();
            tokenStartCharPositionInLine = input.getCharPositionInLine();
            tokenStartLine = input.getLine();
        	text = null;
            try {
                // The mark lets a failed attempt rewind to this character.
                int m = input.mark();
                // Depth 1 makes match and mTokens set failed and return instead of throwing, which
                // is why the catch below is not normally reached.
                backtracking=1; 
                failed=false;
                mTokens();
                backtracking=0;

                // On failure the stream is rewound to the token start and exactly one character is
                // skipped, so for "a{{" the 'a' is dropped and the next pass returns
                // TEMPLATE_START.
                if ( failed ) {
                    input.rewind(m);
                    input.consume(); 
                }
                else {
                    // emit creates the token from type and the characters from tokenStartCharIndex
                    // up to the current position.
                    emit();
                    return token;
                }
            }
            catch (RecognitionException re) {
                // shouldn't happen in backtracking mode, but...
                reportError(re);
                recover(re);
            }
        }
    }

    /**
     * With nextToken always at depth 1, nothing is memoized on this path.
     */
    public void memoize(IntStream input,
            int ruleIndex,
            int ruleStartIndex)
    {
    if ( backtracking>1 ) super.memoize(input, ruleIndex, ruleStartIndex);
    }

    public boolean alreadyParsedRule(IntStream input, int ruleIndex) {
    // At depth 1 this returns false, so every rule is run afresh.
    if ( backtracking>1 ) return super.alreadyParsedRule(input, ruleIndex);
    return false;
    }
    // $ANTLR start "LINK_START"
    public final void mLINK_START() throws RecognitionException {
        try {
            int _type = LINK_START;
            {
            // A mismatch on either character sets failed; for "[x" the rule fails at 'x', and
            // nextToken then drops the '[' and resumes at 'x'.
            match("[["); if (failed) return ;

            }

            // type is only assigned after a full match, so a failed attempt returns early and
            // leaves it unchanged.
            type = _type;
        }
        finally {
        }
    }
    // $ANTLR end "LINK_START"

    // $ANTLR start "PIPE"
    public final void mPIPE() throws RecognitionException {
        try {
            int _type = PIPE;
            {
            match('|'); if (failed) return ;

            }

            type = _type;
        }
        finally {
        }
    }
    // $ANTLR end "PIPE"

    // $ANTLR start "LINK_END"
    public final void mLINK_END() throws RecognitionException {
        try {
            int _type = LINK_END;
            {
            // As with "[[", a lone ']' fails here and is skipped.
            match("]]"); if (failed) return ;

            }

            type = _type;
        }
        finally {
        }
    }
    // $ANTLR end "LINK_END"

    // $ANTLR start "TEMPLATE_START"
    public final void mTEMPLATE_START() throws RecognitionException {
        try {
            int _type = TEMPLATE_START;
            {
            match("{{"); if (failed) return ;

            }

            type = _type;
        }
        finally {
        }
    }
    // $ANTLR end "TEMPLATE_START"

    // $ANTLR start "TEMPLATE_END"
    public final void mTEMPLATE_END() throws RecognitionException {
        try {
            int _type = TEMPLATE_END;
            {
            match("}}"); if (failed) return ;

            }

            type = _type;
        }
        finally {
        }
    }
    // $ANTLR end "TEMPLATE_END"

    // $ANTLR start "EQUALS"
    public final void mEQUALS() throws RecognitionException {
        try {
            int _type = EQUALS;
            {
            match('='); if (failed) return ;

            }

            type = _type;
        }
        finally {
        }
    }
    // $ANTLR end "EQUALS"

    // $ANTLR start "ANGLE_START"
    public final void mANGLE_START() throws RecognitionException {
        try {
            int _type = ANGLE_START;
            {
            match('<'); if (failed) return ;

            }

            type = _type;
        }
        finally {
        }
    }
    // $ANTLR end "ANGLE_START"

    // $ANTLR start "ANGLE_END"
    public final void mANGLE_END() throws RecognitionException {
        try {
            int _type = ANGLE_END;
            {
            match('>'); if (failed) return ;

            }

            type = _type;
        }
        finally {
        }
    }
    // $ANTLR end "ANGLE_END"

    public void mTokens() throws RecognitionException {
        // The initial 8 is always overwritten or left unused, since every character outside the
        // eight listed ones reaches the default branch.
        int alt1=8;
        switch ( input.LA(1) ) {
        case '[':
            {
            alt1=1;
            }
            break;
        case '|':
            {
            alt1=2;
            }
            break;
        case ']':
            {
            alt1=3;
            }
            break;
        case '{':
            {
            alt1=4;
            }
            break;
        case '}':
            {
            alt1=5;
            }
            break;
        case '=':
            {
            alt1=6;
            }
            break;
        case '<':
            {
            alt1=7;
            }
            break;
        case '>':
            {
            alt1=8;
            }
            break;
        default:
            // While backtracking, an unknown character just flags failure; only at depth 0 does it
            // raise NoViableAltException.
            if (backtracking>0) {failed=true; return ;}
            NoViableAltException nvae =
                new NoViableAltException("1:1: Tokens options {k=1; backtrack=true; } : ( LINK_START | PIPE | LINK_END | TEMPLATE_START | TEMPLATE_END | EQUALS | ANGLE_START | ANGLE_END );", 1, 0, input);
            throw nvae;
        }
    
        // Each case calls the matching rule; the rule for '[', ']', '{' or '}' still has to see a
        // second identical character to succeed.
        switch (alt1) {
            case 1 :
                {
                mLINK_START(); if (failed) return ;

                }
                break;
            case 2 :
                {
                mPIPE(); if (failed) return ;

                }
                break;
            case 3 :
                {
                mLINK_END(); if (failed) return ;

                }
                break;
            case 4 :
                {
                mTEMPLATE_START(); if (failed) return ;

                }
                break;
            case 5 :
                {
                mTEMPLATE_END(); if (failed) return ;

                }
                break;
            case 6 :
                {
                mEQUALS(); if (failed) return ;

                }
                break;
            case 7 :
                {
                mANGLE_START(); if (failed) return ;

                }
                break;
            case 8 :
                {
                mANGLE_END(); if (failed) return ;

                }
                break;

        }

    }


 

}
