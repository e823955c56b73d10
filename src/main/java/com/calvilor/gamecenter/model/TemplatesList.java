/*
 * Nests named template groups, and each group holds SingleTemplate entries that carry an id and a
 * thumbnail URL. Each list level is created empty by its constructor, so items can be added
 * directly.
 */
package com.calvilor.gamecenter.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TemplatesList{
	
    public List<Templates> mTemplateLists;

    public static class Templates implements Serializable {
		private static final long serialVersionUID = 1L;
		public String mTemplateName;
        public List<SingleTemplate> mSingleTemplates;
        
        public Templates() {
            mSingleTemplates = new ArrayList<SingleTemplate>();
        }
        
        public static class SingleTemplate implements Serializable{
			private static final long serialVersionUID = 1L;
			public long mId;
            public String mThumbUrl;

            /**
             * Returns only the id as a decimal string, e.g. 42 gives "42", so printing a list of
             * entries shows their ids.
             */
            @Override
            public String toString() {
                return ""+mId;
            }
        }
    }
    
    public TemplatesList() {
        mTemplateLists = new ArrayList<TemplatesList.Templates>();
    }
}
