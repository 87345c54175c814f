package com.calveria.android;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

    }

    public static final class animator {
        private animator() {}

    }

    public static final class attr {
        private attr() {}

    }

    public static final class bool {
        private bool() {}

    }

    public static final class color {
        private color() {}

    }

    public static final class dimen {
        private dimen() {}

    }

    public static final class drawable {
        private drawable() {}

    }

    public static final class id {
        private id() {}

        public static final int idOne = 0x7f080068;

        public static final int idTwo = 0x7f080069;

        public static final int idThree = 0x7f080091;

        public static final int idFour = 0x7f08013e;

        public static final int idFive = 0x7f08015c;

    }

    public static final class integer {
        private integer() {}

    }

    public static final class interpolator {
        private interpolator() {}

    }

    public static final class layout {
        private layout() {}

        public static final int layoutOne = 0x7f0b002e;

        public static final int layoutTwo = 0x7f0b002f;

    }

    public static final class string {
        private string() {}

        public static final int stringOne = 0x7f10006b;

        public static final int stringTwo = 0x7f10006c;

        public static final int stringThree = 0x7f10006d;

        public static final int stringFour = 0x7f10006e;

    }

    public static final class style {
        private style() {}

    }

    public static final class styleable {
        private styleable() {}

        public static final int[] attrSet01 = new int[] {
            0x7f030048,
            0x7f030050,
            0x7f030051,
            0x7f0300cf,
            0x7f0300d0,
            0x7f0300d1,
            0x7f0300d2,
            0x7f0300d3,
            0x7f0300d4,
            0x7f0300ee,
            0x7f0300ff,
            0x7f030100,
            0x7f030115,
            0x7f03015b,
            0x7f030161,
            0x7f030167,
            0x7f030168,
            0x7f03016a,
            0x7f030177,
            0x7f030187,
            0x7f0301bb,
            0x7f0301de,
            0x7f0301fa,
            0x7f03020e,
            0x7f03020f,
            0x7f03026b,
            0x7f03026e,
            0x7f0302bd,
            0x7f0302c7,
        };

        public static final int[] attrSet02 = new int[] {
            0x010100b3,
        };

        public static final int[] attrSet03 = new int[] {
            0x0101013f,
        };

        public static final int[] attrSet04 = new int[] {};

        public static final int[] attrSet05 = new int[] {
            0x7f030048,
            0x7f030050,
            0x7f0300b1,
            0x7f03015b,
            0x7f03026e,
            0x7f0302c7,
        };

        public static final int[] attrSet06 = new int[] {
            0x7f03012c,
            0x7f030178,
        };

        public static final int[] attrSet07 = new int[] {
            0x010100f2,
            0x7f030079,
            0x7f03007a,
            0x7f0301b0,
            0x7f0301b1,
            0x7f0301db,
            0x7f030246,
            0x7f030248,
        };

        public static final int[] attrSet08 = new int[] {
            0x0101011c,
            0x01010194,
            0x01010195,
            0x01010196,
            0x0101030c,
            0x0101030d,
        };

        public static final int[] attrSet09 = new int[] {
            0x010100d0,
            0x01010199,
        };

        public static final int[] attrSet10 = new int[] {
            0x01010199,
            0x01010449,
            0x0101044a,
            0x0101044b,
        };

        public static final int[] attrSet11 = new int[] {
            0x01010119,
            0x7f030257,
            0x7f0302bb,
            0x7f0302bc,
        };

        public static final int[] attrSet12 = new int[] {
            0x01010142,
            0x7f0302b8,
            0x7f0302b9,
            0x7f0302ba,
        };

        public static final int[] attrSet13 = new int[] {
            0x01010034,
            0x0101016d,
            0x0101016e,
            0x0101016f,
            0x01010170,
            0x01010392,
            0x01010393,
        };

        public static final int[] attrSet14 = new int[] {
            0x01010034,
            0x7f03003e,
            0x7f03003f,
            0x7f030040,
            0x7f030041,
            0x7f030042,
            0x7f030104,
            0x7f030105,
            0x7f030106,
            0x7f030107,
            0x7f030109,
            0x7f03010a,
            0x7f03010b,
            0x7f03010c,
            0x7f030118,
            0x7f030148,
            0x7f03014b,
            0x7f030154,
            0x7f03019b,
            0x7f0301aa,
            0x7f030295,
            0x7f0302b0,
        };

        public static final int[] attrSet15 = new int[] {
            0x01010057,
            0x010100ae,
            0x7f030003,
            0x7f030004,
            0x7f030005,
            0x7f030006,
            0x7f030007,
            0x7f030008,
            0x7f030009,
            0x7f03000a,
            0x7f03000b,
            0x7f03000c,
            0x7f03000d,
            0x7f03000e,
            0x7f03000f,
            0x7f030011,
            0x7f030012,
            0x7f030013,
            0x7f030014,
            0x7f030015,
            0x7f030016,
            0x7f030017,
            0x7f030018,
            0x7f030019,
            0x7f03001a,
            0x7f03001b,
            0x7f03001c,
            0x7f03001d,
            0x7f03001e,
            0x7f03001f,
            0x7f030020,
            0x7f030021,
            0x7f030022,
            0x7f030023,
            0x7f030028,
            0x7f03002e,
            0x7f03002f,
            0x7f030030,
            0x7f030031,
            0x7f03003d,
            0x7f030063,
            0x7f030072,
            0x7f030073,
            0x7f030074,
            0x7f030075,
            0x7f030076,
            0x7f03007c,
            0x7f03007d,
            0x7f03008c,
            0x7f030093,
            0x7f0300b7,
            0x7f0300b8,
            0x7f0300b9,
            0x7f0300ba,
            0x7f0300bb,
            0x7f0300bc,
            0x7f0300bd,
            0x7f0300c4,
            0x7f0300c5,
            0x7f0300cc,
            0x7f0300db,
            0x7f0300f6,
            0x7f0300fb,
            0x7f0300fc,
            0x7f030101,
            0x7f030103,
            0x7f03010e,
            0x7f03010f,
            0x7f030111,
            0x7f030112,
            0x7f030114,
            0x7f030167,
            0x7f030176,
            0x7f0301ac,
            0x7f0301ad,
            0x7f0301ae,
            0x7f0301af,
            0x7f0301b2,
            0x7f0301b3,
            0x7f0301b4,
            0x7f0301b5,
            0x7f0301b6,
            0x7f0301b7,
            0x7f0301b8,
            0x7f0301b9,
            0x7f0301ba,
            0x7f0301ec,
            0x7f0301ed,
            0x7f0301ee,
            0x7f0301f9,
            0x7f0301fb,
            0x7f030213,
            0x7f030215,
            0x7f030216,
            0x7f030217,
            0x7f030231,
            0x7f030236,
            0x7f030238,
            0x7f030239,
            0x7f030250,
            0x7f030251,
            0x7f030277,
            0x7f0302a0,
            0x7f0302a2,
            0x7f0302a3,
            0x7f0302a4,
            0x7f0302a6,
            0x7f0302a7,
            0x7f0302a8,
            0x7f0302a9,
            0x7f0302ac,
            0x7f0302ad,
            0x7f0302c9,
            0x7f0302ca,
            0x7f0302cb,
            0x7f0302cc,
            0x7f0302d7,
            0x7f0302da,
            0x7f0302db,
            0x7f0302dc,
            0x7f0302dd,
            0x7f0302de,
            0x7f0302df,
            0x7f0302e0,
            0x7f0302e1,
            0x7f0302e2,
            0x7f0302e3,
        };

        public static final int[] attrSet16 = new int[] {
            0x0101030e,
            0x7f030238,
        };

        public static final int[] attrSet17 = new int[] {
            0x7f030035,
        };

        public static final int[] attrSet18 = new int[] {
            0x7f030212,
            0x7f03023f,
        };

        public static final int[] attrSet19 = new int[] {
            0x010101ef,
            0x010101f0,
            0x010101f1,
            0x7f0300fe,
            0x7f030271,
            0x7f030272,
        };

        public static final int[] attrSet20 = new int[] {
            0x010101a5,
            0x0101031f,
            0x01010647,
            0x7f030036,
            0x7f030199,
        };

        public static final int[] attrSet21 = new int[] {
            0x01010107,
            0x7f030077,
            0x7f03007e,
            0x7f03007f,
        };

        public static final int[] attrSet22 = new int[] {
            0x7f030198,
            0x7f030264,
        };

        public static final int[] attrSet23 = new int[] {
            0x010100b3,
            0x7f03019e,
            0x7f03019f,
            0x7f0301a0,
            0x7f0301a3,
            0x7f0301a4,
            0x7f0301a5,
        };

        public static final int[] attrSet24 = new int[] {
            0x010101f2,
            0x010101f3,
            0x010101f4,
            0x010101f5,
            0x010101f6,
            0x010101f7,
            0x7f0300f7,
            0x7f0300f8,
            0x7f0300f9,
            0x7f0300fd,
            0x7f0301e0,
            0x7f0301fc,
        };

        public static final int[] attrSet25 = new int[] {
            0x7f03003b,
            0x7f03003c,
            0x7f030057,
            0x7f0300b6,
            0x7f030108,
            0x7f030158,
            0x7f03024f,
            0x7f0302b4,
        };

        public static final int[] attrSet26 = new int[] {
            0x7f0302d5,
        };

        public static final int[] attrSet27 = new int[] {
            0x7f03014c,
            0x7f03014d,
            0x7f03014e,
            0x7f03014f,
            0x7f030150,
            0x7f030151,
            0x7f030152,
        };

        public static final int[] attrSet28 = new int[] {
            0x01010532,
            0x01010533,
            0x0101053f,
            0x0101056f,
            0x01010570,
            0x7f03014a,
            0x7f030153,
            0x7f030154,
            0x7f030155,
            0x7f0302d1,
        };

        public static final int[] attrSet29 = new int[] {
            0x01010003,
            0x010100d0,
            0x010100d1,
        };

        public static final int[] attrSet30 = new int[] {
            0x01010003,
            0x010100d1,
        };

        public static final int[] attrSet31 = new int[] {
            0x0101019d,
            0x0101019e,
            0x010101a1,
            0x010101a2,
            0x010101a3,
            0x010101a4,
            0x01010201,
            0x0101020b,
            0x01010510,
            0x01010511,
            0x01010512,
            0x01010513,
        };

        public static final int[] attrSet32 = new int[] {
            0x010101a5,
            0x01010514,
        };

        public static final int[] attrSet33 = new int[] {
            0x010100af,
            0x010100c4,
            0x01010126,
            0x01010127,
            0x01010128,
            0x7f030100,
            0x7f030102,
            0x7f0301d7,
            0x7f030242,
        };

        public static final int[] attrSet34 = new int[] {
            0x010100b3,
            0x010100f4,
            0x010100f5,
            0x01010181,
        };

        public static final int[] attrSet35 = new int[] {
            0x010102ac,
            0x010102ad,
        };

        public static final int[] attrSet36 = new int[] {
            0x010100b2,
            0x010101f8,
            0x7f030124,
            0x7f030125,
            0x7f0302d5,
        };

        public static final int[] attrSet37 = new int[] {
            0x7f0300a8,
            0x7f030174,
            0x7f030175,
        };

        public static final int[] attrSet38 = new int[] {
            0x0101000e,
            0x010100d0,
            0x01010194,
            0x010101de,
            0x010101df,
            0x010101e0,
        };

        public static final int[] attrSet39 = new int[] {
            0x01010002,
            0x0101000e,
            0x010100d0,
            0x01010106,
            0x01010194,
            0x010101de,
            0x010101df,
            0x010101e1,
            0x010101e2,
            0x010101e3,
            0x010101e4,
            0x010101e5,
            0x0101026f,
            0x7f030010,
            0x7f030024,
            0x7f030026,
            0x7f030037,
            0x7f0300ce,
            0x7f030171,
            0x7f030172,
            0x7f0301e3,
            0x7f030241,
            0x7f0302cd,
        };

        public static final int[] attrSet40 = new int[] {
            0x010100ae,
            0x0101012c,
            0x0101012d,
            0x0101012e,
            0x0101012f,
            0x01010130,
            0x01010131,
            0x7f030207,
            0x7f030269,
        };

        public static final int[] attrSet41 = new int[] {
            0x010100b2,
            0x010101f8,
            0x7f030124,
            0x7f030125,
        };

        public static final int[] attrSet42 = new int[] {
            0x01010176,
            0x010102c9,
            0x7f0301e6,
        };

        public static final int[] attrSet43 = new int[] {
            0x7f03025e,
        };

        public static final int[] attrSet44 = new int[] {
            0x01010002,
            0x0101000d,
            0x0101000e,
            0x010100f2,
            0x010101e1,
            0x010101e6,
            0x010101e8,
            0x010101e9,
            0x010101ea,
            0x010101eb,
            0x010101ec,
            0x010101ed,
            0x010101ee,
            0x010102e3,
            0x0101055c,
            0x01010561,
            0x7f030032,
            0x7f030034,
            0x7f0300f4,
            0x7f0300f5,
            0x7f030119,
            0x7f03011a,
            0x7f030157,
            0x7f03016a,
            0x7f03016f,
            0x7f03017e,
            0x7f030197,
            0x7f03019c,
            0x7f0301e4,
            0x7f0301f4,
            0x7f030237,
            0x7f030240,
            0x7f03024a,
            0x7f030270,
            0x7f0302bd,
            0x7f0302d9,
        };

        public static final int[] attrSet45 = new int[] {
            0x010100f2,
            0x01010129,
            0x0101012a,
            0x7f030033,
        };

        public static final int[] attrSet46 = new int[] {
            0x010100f2,
            0x01010129,
            0x0101012a,
            0x7f030033,
        };

        public static final int[] attrSet47 = new int[] {
            0x010101e7,
            0x7f030179,
            0x7f0301e5,
        };

        public static final int[] attrSet48 = new int[] {
            0x0101011f,
            0x01010120,
            0x7f0301d4,
            0x7f0301d6,
        };

        public static final int[] attrSet49 = new int[] {
            0x7f030088,
            0x7f0300fa,
            0x7f030110,
            0x7f030113,
            0x7f0301fd,
            0x7f0301fe,
            0x7f0301ff,
            0x7f030200,
            0x7f030201,
            0x7f030202,
            0x7f030203,
            0x7f030204,
            0x7f030205,
            0x7f030206,
            0x7f030235,
            0x7f030275,
            0x7f030276,
        };

        public static final int[] attrSet50 = new int[] {
            0x7f0301e8,
            0x7f0301eb,
        };

        public static final int[] attrSet51 = new int[] {
            0x010100c4,
            0x010100eb,
            0x010100f1,
            0x7f030141,
            0x7f030142,
            0x7f030143,
            0x7f030144,
            0x7f030145,
            0x7f03019d,
            0x7f03021b,
            0x7f03024e,
            0x7f030258,
        };

        public static final int[] attrSet52 = new int[] {
            0x010100da,
            0x0101011f,
            0x01010220,
            0x01010264,
            0x7f0300aa,
            0x7f0300cd,
            0x7f0300f3,
            0x7f030159,
            0x7f030173,
            0x7f03019c,
            0x7f030210,
            0x7f030211,
            0x7f03022f,
            0x7f030230,
            0x7f03026a,
            0x7f03026f,
            0x7f0302d8,
        };

        public static final int[] attrSet53 = new int[] {
            0x010100f2,
            0x01010136,
            0x7f03002d,
            0x7f0301d9,
            0x7f030234,
            0x7f030244,
            0x7f0302d2,
        };

        public static final int[] attrSet54 = new int[] {
            0x7f03007b,
            0x7f0300c8,
            0x7f03022b,
        };

        public static final int[] attrSet55 = new int[] {
            0x010100b2,
            0x01010176,
            0x0101017b,
            0x01010262,
            0x7f0301fa,
        };

        public static final int[] attrSet56 = new int[] {
            0x0101011c,
            0x01010194,
            0x01010195,
            0x01010196,
            0x0101030c,
            0x0101030d,
        };

        public static final int[] attrSet57 = new int[] {
            0x01010199,
        };

        public static final int[] attrSet58 = new int[] {
            0x01010124,
            0x01010125,
            0x01010142,
            0x7f030245,
            0x7f030256,
            0x7f030273,
            0x7f030274,
            0x7f030278,
            0x7f0302b5,
            0x7f0302b6,
            0x7f0302b7,
            0x7f0302ce,
            0x7f0302cf,
            0x7f0302d0,
        };

        public static final int[] attrSet59 = new int[] {
            0x010101ef,
            0x010101f0,
            0x010101f1,
            0x0101036b,
            0x0101036c,
            0x7f0300fe,
            0x7f030271,
            0x7f030272,
            0x7f030279,
            0x7f03027a,
        };

        public static final int[] attrSet60 = new int[] {
            0x010101ef,
            0x010101f0,
            0x010101f1,
            0x0101036b,
            0x0101036c,
            0x7f0300fe,
            0x7f030271,
            0x7f030272,
            0x7f030279,
            0x7f03027a,
        };

        public static final int[] attrSet61 = new int[] {
            0x01010095,
            0x01010096,
            0x01010097,
            0x01010098,
            0x0101009a,
            0x0101009b,
            0x01010161,
            0x01010162,
            0x01010163,
            0x01010164,
            0x010103ac,
            0x01010585,
            0x7f03014b,
            0x7f030154,
            0x7f030295,
            0x7f0302b0,
        };

        public static final int[] attrSet62 = new int[] {
            0x010100af,
            0x01010140,
            0x7f030078,
            0x7f0300b2,
            0x7f0300b3,
            0x7f0300cf,
            0x7f0300d0,
            0x7f0300d1,
            0x7f0300d2,
            0x7f0300d3,
            0x7f0300d4,
            0x7f0301bb,
            0x7f0301bc,
            0x7f0301d2,
            0x7f0301d8,
            0x7f0301dc,
            0x7f0301dd,
            0x7f0301fa,
            0x7f03026b,
            0x7f03026c,
            0x7f03026d,
            0x7f0302bd,
            0x7f0302bf,
            0x7f0302c0,
            0x7f0302c1,
            0x7f0302c2,
            0x7f0302c3,
            0x7f0302c4,
            0x7f0302c5,
            0x7f0302c6,
        };

        public static final int[] attrSet63 = new int[] {
            0x01010000,
            0x010100da,
            0x7f0301e9,
            0x7f0301ea,
            0x7f0302b2,
        };

        public static final int[] attrSet64 = new int[] {
            0x010100d4,
            0x7f030052,
            0x7f030053,
        };

        public static final int[] attrSet65 = new int[] {
            0x010100d0,
            0x010100f2,
            0x010100f3,
        };

    }
}
