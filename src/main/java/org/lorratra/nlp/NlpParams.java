/*
 * Holds phrase lists, and preprocess merges them once they are loaded: ignore phrases are added to
 * their main lists, phony delimiters to the delimiters, and each family template is expanded with
 * each family member. Calling preprocess again appends everything again.
 */
package org.lorratra.nlp;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NlpParams
{
    /**
     * A run of one or more @ marks the member's place in a template.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("@+");

    public List<String> negationPhrases;
    public List<String> negationIgnorePhrases;
    public List<String> delimiters;
    public List<String> phonyDelimiters;
    public List<String> familyPhrases;
    public List<String> familyTemplatePhrases;
    public List<String> familyMemberPhrases;
    public List<String> certaintyPhrases;
    public List<String> historyPhrases;
    public List<String> historyIgnorePhrases;

    public void preprocess(){
        // Each merge runs only when both lists are set, and the target list must accept additions.
        if(negationIgnorePhrases != null && negationPhrases != null){
            negationPhrases.addAll(negationIgnorePhrases);
        }
        if(historyIgnorePhrases != null && historyPhrases != null){
            historyPhrases.addAll(historyIgnorePhrases);
        }
        if(phonyDelimiters != null && this.delimiters != null){
            this.delimiters.addAll(phonyDelimiters);
        }

        if(familyPhrases != null && familyTemplatePhrases != null && familyMemberPhrases != null){
            for(String template : familyTemplatePhrases){
                for(String member : familyMemberPhrases){
                    // Each @ run is replaced with the member; "@ history" with "mother" gives
                    // "mother history". quoteReplacement keeps $ and \ in a member literal.
                    Matcher matcher = PLACEHOLDER.matcher(template);
                    familyPhrases.add(matcher.replaceAll(Matcher.quoteReplacement(member)));
                }
            }
        }
    }
}
