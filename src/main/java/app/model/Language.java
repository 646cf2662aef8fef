/*
 * Represents a language with its abbreviation, icon and an optional list of target languages.
 */
package app.model;

import java.util.List;

import app.util.TextHelper;

public class Language {
    public String language;
    public String languageAbbreviation;
    public String img;
    public List<Language> targetLanguageList;

    public Language(String language, String languageAbbreviation) {
        this.language = language;
        this.languageAbbreviation = languageAbbreviation;
    }

    /**
     * For the "auto" abbreviation, the display name is cut before a half-width or full-width
     * parenthesis, or before the word Recognition. Each check reads the original argument, so a
     * later match overrides an earlier one: "Auto Recognition (x)" first becomes "Auto Recognition
     * " and then "Auto", since Recognition starts at index 5 and the cut ends at 4.
     */
    public Language(String language, String languageAbbreviation, String img) {
        this.language = language;
        this.languageAbbreviation = languageAbbreviation;
        this.img = img;

        if (languageAbbreviation.equals("auto")){
            if (language.contains("(")){
                this.language = language.substring(0, language.indexOf("(") );
            }
            if (language.contains("（")){
                this.language = language.substring(0, language.indexOf("（") );
            }
            if (language.contains("Recognition") ){
                this.language = language.substring(0, language.indexOf("Recognition") - 1 );
            }
        }

    }

    public Language(String language, String languageAbbreviation, String img, List<Language> targetLanguageList) {
        this.language = language;
        this.languageAbbreviation = languageAbbreviation;
        this.img = img;
        this.targetLanguageList = targetLanguageList;
    }

    /**
     * Builds a new object through the three-argument constructor, so the auto trimming is applied
     * again and targetLanguageList is not carried over.
     */
    public Language getLanguage() {
        return new Language(language, languageAbbreviation, img);
    }

    public String getName() {
        return TextHelper.orEmpty(language);
    }

    public String getValue() {
        return TextHelper.orEmpty(languageAbbreviation);
    }

    public String getImg() {
        return TextHelper.orEmpty(img);
    }

    public List<Language> getTargetLanguageList() {
        return targetLanguageList;
    }
}
