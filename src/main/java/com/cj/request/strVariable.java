/*
 * Declares, for a tag given an id attribute, a new String scripting variable of that name visible
 * after the end tag; without id, none is declared.
 */
package com.cj.request;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class strVariable extends TagExtraInfo {
    public VariableInfo[] getVariableInfo (TagData tag) {
        String id = tag.getAttributeString ("id");

        if (id == null) {
            return (null);
        }

        VariableInfo vi = new VariableInfo (id, "java.lang.String", true, VariableInfo.AT_END);

        VariableInfo[] vv = {vi};

        return vv;
    }
}
