package com.sec.android.provider.logsprovider;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * Splits a name into tokens: each Chinese character with its pinyin, and the other runs of
 * text between spaces as they are.
 */
public class HanziToPinyin {

    private static HanziToPinyin sInstance;

    private final Transliterator mPinyinTransliterator =
            Transliterator.getInstance("Han-Latin/Names; Latin-Ascii; Any-Upper");

    public static class Token {
        public static final int OTHER = 1;
        public static final int PINYIN = 2;

        public int type;
        /** The text as it stands in the name. */
        public String source;
        /** The pinyin of a Chinese character; the source itself for other text. */
        public String target;

        Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    public ArrayList<Token> getTokens(String input) {
        ArrayList<Token> tokens = new ArrayList<>();
        if (input == null) {
            return tokens;
        }
        StringBuilder other = new StringBuilder();
        for (int i = 0; i < input.length(); i += Character.charCount(input.codePointAt(i))) {
            int c = input.codePointAt(i);
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                addOther(tokens, other);
                String hanzi = new String(Character.toChars(c));
                tokens.add(new Token(Token.PINYIN, hanzi, mPinyinTransliterator.transliterate(hanzi)));
            } else if (Character.isWhitespace(c)) {
                addOther(tokens, other);
            } else {
                other.appendCodePoint(c);
            }
        }
        addOther(tokens, other);
        return tokens;
    }

    private static void addOther(ArrayList<Token> tokens, StringBuilder other) {
        if (other.length() > 0) {
            tokens.add(new Token(Token.OTHER, other.toString(), other.toString()));
            other.setLength(0);
        }
    }
}
