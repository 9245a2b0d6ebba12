package com.amazon.dcp.framework;

public final class R {
    public static final class drawable {
        public static final int icon = 2130837504;
    }
    public static final class id {
        public static final int errorMessage = 2131034116;
        public static final int errorMessageHolder = 2131034114;
        public static final int errorMessageLbl = 2131034115;
        public static final int internalDocHolder = 2131034117;
        public static final int internalDocsLabel = 2131034113;
        public static final int internalDocsLbl = 2131034118;
        public static final int internalDocsText = 2131034119;
        public static final int relativeLayout1 = 2131034112;
    }
    public static final class layout {
        public static final int internal_documentation = 2130903040;
    }
    public static final class string {
        public static final int internal_docs_lbl = 2130968576;
        public static final int invalid_doc_txt = 2130968577;
    }
}
