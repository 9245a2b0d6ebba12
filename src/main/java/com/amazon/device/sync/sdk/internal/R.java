package com.amazon.device.sync.sdk.internal;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int errorMessage=0x7f050004;
        public static final int errorMessageHolder=0x7f050002;
        public static final int errorMessageLbl=0x7f050003;
        public static final int internalDocHolder=0x7f050005;
        public static final int internalDocsLabel=0x7f050001;
        public static final int internalDocsLbl=0x7f050006;
        public static final int internalDocsText=0x7f050007;
        public static final int relativeLayout1=0x7f050000;
    }
    public static final class layout {
        public static final int internal_documentation=0x7f030000;
    }
    public static final class string {
        public static final int internal_docs_lbl=0x7f040000;
        public static final int invalid_doc_txt=0x7f040001;
    }
}
