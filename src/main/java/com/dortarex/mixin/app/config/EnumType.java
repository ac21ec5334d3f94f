/*
 * Holds the app's fixed code tables as enums nested in one class. Most constants carry the int or
 * String code they stand for in a public final value field, set once in the constructor. No enum
 * reads another, and none maps a code back to its constant, so callers compare or pass .value
 * themselves. Codes are given per constant rather than taken from ordinal(), so reordering
 * constants keeps each code. Numbering differs from enum to enum: some start at 0, some at 1, and
 * some list constants out of numeric order.
 */
package com.dortarex.mixin.app.config;

/**
 * Contains only nested enums and no fields or methods, so each table is reached as EnumType.Name,
 * for example EnumType.CHATTYPE.GROUP.value, which gives 2.
 */
public class EnumType {

    public enum CaptchaType {
        BIND_EMAIL(1), //绑定邮箱
        FIND_PASSWORD(2);   //找回密码
        /**
         * The code callers send or store is value, not ordinal(); for BIND_EMAIL ordinal() is 0
         * but value is 1.
         */
        public final int value;

        CaptchaType(int value) {
            this.value = value;
        }
    }

    /**
     * These constants carry no code, so only name() or ordinal() tells them apart, and ordinal()
     * changes if the constants are reordered.
     */
    public enum ActivityResult{
        UPLOAD_GROUP_FILE,
        UPLOAD_CLOUD_FILE
    }

    public enum StartActivityFrom {
        MessageDetails
    }

    public enum DataDealType {
        DEFAULT(0),
        ADD(1),
        DEL(2);

        /**
         * Here the codes 0, 1 and 2 happen to equal ordinal(), but many other enums in this class
         * do not line up that way, so read value.
         */
        public final int value;

        DataDealType(int value) {
            this.value = value;
        }
    }

    public enum DisPlayContentType {
        DEFAULT(0),
        LATELY(1),
        SMALL(2),
        BIG(3);

        /**
         * DEFAULT is 0 and the named sizes run 1 to 3 in declared order.
         */
        public final int value;

        DisPlayContentType(int value) {
            this.value = value;
        }
    }

    /**
     * UNBIND is 0 and BIND is 1, so 0 means not bound here.
     */
    public enum EMAILBINDRSTATUS {
        UNBIND(0),
        BIND(1);

        public final int value;

        EMAILBINDRSTATUS(int value) {
            this.value = value;
        }
    }

    public enum PictureSize {
        /**
         * Unlike most enums here, these values are magnitudes rather than sequence codes: DEFAULT
         * is 260, SIZE84 is 84 and SIZE42 is 42.
         */
        DEFAULT(260),
        SIZE84(84),
        SIZE42(42);
        public final int value;

        PictureSize(int value) {
            this.value = value;
        }

    }

    /**
     * The same constant names appear in LongMoreType and SendStatus with other codes:
     * ABOTRMESSAGELIVING is 2 here, 5 in LongMoreType and the String "14" in SendStatus, so a
     * value from one enum cannot be checked against another.
     */
    public enum ABOTRMESSAGE {
        DEFAULT(0),
        ABORTMESSAGE(1),
        ABOTRMESSAGELIVING(2);

        public final int value;

        ABOTRMESSAGE(int value) {
            this.value = value;
        }

    }

    /**
     * Codes run 0 to 4 in declared order, with DEFAULT at 0.
     */
    public enum CHATTYPE {
        DEFAULT(0),
        PERSON(1),
        GROUP(2),
        NOTICE(3),
        GROUP_IN_OUT(4);

        public final int value;

        CHATTYPE(int value) {
            this.value = value;
        }

    }

    public enum DELETETFORMAT {
        LOCAL(1),
        SERVER(2);
        public final int value;

        DELETETFORMAT(int value) {
            this.value = value;
        }
    }

    /**
     * YES is 0 and NO is 1, the reverse of FriendCirclePush, where NO is 0 and YES is 1, so 0 does
     * not mean the same thing across these enums.
     */
    public enum CheckedState {
        YES(0),
        NO(1);

        public final int value;

        CheckedState(int value) {
            this.value = value;
        }
    }

    /**
     * SHOW is 0 and HIDE is 1, so a zero value means shown.
     */
    public enum ShowState {
        SHOW(0),
        HIDE(1);

        public final int value;

        ShowState(int value) {
            this.value = value;
        }
    }

    /**
     * Codes 0 to 8 follow declared order; the first three match FileDownloadStatus (NOT 0, PAUSE
     * 1, OVER 2), the only overlap between the two.
     */
    public enum FileControlStatus {
        NOT(0),
        PAUSE(1),
        OVER(2),
        WAIT(3),
        RUNNING(4),
        CANCEL(5), FAILED(6), DEALING(7), DEALOVER(8);
        public final int value;

        FileControlStatus(int value) {
            this.value = value;
        }
    }

    /**
     * Values are Strings, so match with equals rather than ==; parsing them with Integer.parseInt
     * gives 7, 30 and -1.
     */
    public enum FILEVALIDDY {
        SEVENDAY("7"),
        THIRTYDAY("30"),
        FOREVER("-1");
        public final String value;

        FILEVALIDDY(String value) {
            this.value = value;
        }
    }

    public enum InGroupType {
        FORWARD(1), CONTACT(2);
        public final int value;

        InGroupType(int value) {
            this.value = value;
        }
    }

    public enum InviteChangeType {
        /**
         * Declared order differs from code order: DEFAULT has ordinal 0 but value 2, while DESC is
         * 0 and ASEC is 1.
         */
        DEFAULT(2),
        DESC(0),
        ASEC(1);
        public final int value;

        InviteChangeType(int value) {
            this.value = value;
        }
    }

    public enum InviteDetailType {
        /**
         * ALL is listed first but has code 1; EXCHANGE is 0.
         */
        ALL(1),
        EXCHANGE(0);
        public final int value;

        InviteDetailType(int value) {
            this.value = value;
        }
    }

    public enum InviteCode {
        UNUSE(0),
        USED(1);
        public final int value;

        InviteCode(int value) {
            this.value = value;
        }
    }

    public enum GroupNotifyQuit {
        KICK(1),
        DISSOLVE(2);
        public final int value;

        GroupNotifyQuit(int value) {
            this.value = value;
        }
    }

    /**
     * ALL takes the highest code, 4, after the three single choices 1 to 3.
     */
    public enum GroupNotifySelectType {
        WAITDEAL(1),
        HASDEAL(2),
        OTHER(3),
        ALL(4);
        public final int value;

        GroupNotifySelectType(int value) {
            this.value = value;
        }
    }

    public enum GroupAnswerType {
        /**
         * APPLY is 1 here and also 1 in GroupNotifyType, but the two enums give the other codes
         * different names.
         */
        APPLY(1),
        REJECT(2);
        public final int value;

        GroupAnswerType(int value) {
            this.value = value;
        }
    }

    public enum GroupApplyType {
        DEFAULT(0),
        WAITRESULT(1),
        REJECTED(2),
        APPLIED(3);
        public final int value;

        GroupApplyType(int value) {
            this.value = value;
        }
    }

    public enum GroupNotifyType {
        DEFAULT(0),
        APPLY(1),
        NOTICE(2);
        public final int value;

        GroupNotifyType(int value) {
            this.value = value;
        }
    }

    public enum GroupInviteType {
        /**
         * The code runs against declared order: WITHOUT_APPLY is 1 and WITH_APPLY is 0.
         */
        WITHOUT_APPLY(1),
        WITH_APPLY(0);
        public final int value;

        GroupInviteType(int value) {
            this.value = value;
        }
    }

    /**
     * Codes run 1 to 6 with no gap, one per setting.
     */
    public enum GroupSettingType {
        MYNICK(1),
        ISPUSH(2),
        IDENTITY(3),
        GROUPAVATAR(4),
        GROUPSCANNER(5),
        GROUP_NAME(6);
        public final int value;

        GroupSettingType(int value) {
            this.value = value;
        }
    }

    public enum FriendCirclePush {
        NO(0),
        YES(1);
        public final int value;

        FriendCirclePush(int value) {
            this.value = value;
        }
    }

    public enum FriendCircleVisible {
        /**
         * INVISIBLE is 1 and VISIBLE is 2, so neither is 0.
         */
        INVISIBLE(1),
        VISIBLE(2);
        public final int value;

        FriendCircleVisible(int value) {
            this.value = value;
        }
    }

    public enum FileDownloadStatus {
        NOT(0),
        PAUSE(1),
        OVER(2);
        public final int value;

        FileDownloadStatus(int value) {
            this.value = value;
        }
    }

    public enum CloundFolderFile {
        /**
         * Codes run down against declared order: File 2, Folder 1, FolderAndFile 0.
         */
        File(2),
        Folder(1),
        FolderAndFile(0);
        public final int value;

        CloundFolderFile(int value) {
            this.value = value;
        }
    }

    public enum CloudFileType {
        /**
         * TXT comes first but has code 26; from DOC to M3GP each ordinal equals its code, 1
         * through 25, and OTHER is 27.
         */
        TXT(26),
        DOC(1),
        DOCX(2),
        XLS(3),
        XLSX(4),
        PDF(5),
        PPT(6),
        PPTX(7),
        RTF(8),
        XML(9),
        HTML(10),
        JPEG(11),
        JPG(12),
        GIF(13),
        PNG(14),
        BMP(15),
        MP3(16),
        MP4(17),
        AAC(18),
        AMR(19),
        MPEG(20),
        M4A(21),
        RMVB(22),
        AVI(23),
        WMV(24),
        M3GP(25),
        OTHER(27);
        public final int value;

        CloudFileType(int value) {
            this.value = value;
        }
    }

    public enum SafeFromWhere {
        /**
         * Codes are Strings "0" to "4". SafeFileFromType has overlapping names with int codes
         * shifted by one, for example CloudFiles is "3" here and 4 there.
         */
        Myself("0"),
        SafeGallery("1"),
        SafeBox("2"),
        CloudFiles("3"),
        FriendCircle("4");

        public final String value;

        /**
         * Enum constructors are always private in Java, so the explicit modifier here and in the
         * next few enums changes nothing.
         */
        private SafeFromWhere(String value) {
            this.value = value;
        }
    }

    public enum TextType {
        TEXT(1),
        LINK(2);

        public final int value;

        private TextType(int value) {
            this.value = value;
        }
    }

    public enum InputCirCleDetailType {
        CHAT_TAB(1),
        CONTACT_TAB(2);

        public final int value;

        private InputCirCleDetailType(int value) {
            this.value = value;
        }
    }

    public enum ForwardMsgType {
        CHAT(1),
        SAFE(2),
        CLOUD(3);

        public final int value;

        private ForwardMsgType(int value) {
            this.value = value;
        }
    }

    public enum GuestType {
        GUEST_SUPER(1),
        GUEST_VISIT(2);

        public final int value;

        private GuestType(int value) {
            this.value = value;
        }
    }

    public enum SafeFileFromType {
        /**
         * Codes run 1 to 5 in declared order.
         */
        SecEMS(1),
        Gallery(2),
        SafeGallery(3),
        CloudFiles(4),
        FriendCircle(5);
        public final int value;

        SafeFileFromType(int value) {
            this.value = value;
        }
    }

    public enum FolderLockType {
        LOCKED(1),
        UN_LOCKED(2);
        public final int value;

        FolderLockType(int value) {
            this.value = value;
        }
    }

    public enum EncrytorType {
        /**
         * ALL is 1 and PART is 2.
         */
        ALL(1),
        PART(2);
        public final int value;

        EncrytorType(int value) {
            this.value = value;
        }
    }

    public enum SafeFileType {
        /**
         * TEXT to ZIP run 0 to 12 without a gap, then the codes jump to 29, 30 and 31 for the last
         * three constants.
         */
        TEXT(0),
        VOICE(1),
        PICTURE(2),
        VIDEO(3),
        LINK(4),
        PDF(5),
        PPT(6),
        DOC(7),
        TXT(8),
        EXCL(9),
        RTF(10),
        GIF(11),
        ZIP(12),
        LINKVIDEO(29),
        OTHER(30),
        MULTITY(31);

        public final int value;

        SafeFileType(int value) {
            this.value = value;
        }

    }

    public enum LongMoreType {
        /**
         * Codes run 1 to 5 in declared order; see ABOTRMESSAGE for the overlap with its names.
         */
        COPY(1),
        FORWARD(2),
        DELETE(3),
        ABORTMESSAGE(4),
        ABOTRMESSAGELIVING(5);
        public final int value;

        LongMoreType(int value) {
            this.value = value;
        }
    }

    public enum DeleteType {
        /**
         * Codes run 1 to 5 in declared order.
         */
        ALL(1),
        EACH_OTHER(2),
        ONE(3),
        LIST(4),
        EACH_GROUP(5);
        public final int value;

        DeleteType(int value) {
            this.value = value;
        }
    }

    public enum AutoDecrypted {
        /**
         * The 1 and 2 pattern (first choice 1, second 2) is shared with IsActive and SwitchStatus,
         * while EncryptionType and HasPubKeyUpdate use 0 and 1 instead.
         */
        AUTO(1),
        NOT_AUTO(2);
        public final int value;

        AutoDecrypted(int value) {
            this.value = value;
        }
    }

    public enum IsActive {
        ACTIVE(1),
        NOT_ACTIVE(2);
        public final int value;

        IsActive(int value) {
            this.value = value;
        }
    }

    public enum HasPubKeyUpdate {
        NOT_HAS(0),
        HAS(1);
        public final int value;

        HasPubKeyUpdate(int value) {
            this.value = value;
        }
    }

    public enum ReadStatus {
        /**
         * NOT_READ is 0, with success and failure as 1 and 2.
         */
        NOT_READ(0),
        HAS_READ_SUCCESS(1),
        HAS_READ_FAILED(2);
        public final int value;

        ReadStatus(int value) {
            this.value = value;
        }
    }

    public enum SaveType {
        SEND_MESSAGE(0),
        RECEIVE_MESSAGE(1);
        public final int value;

        SaveType(int value) {
            this.value = value;
        }
    }

    public enum EncryptionType {
        NO_ENCRYPTION(0),
        ENCRYPTION(1);
        public final int value;

        EncryptionType(int value) {
            this.value = value;
        }
    }

    public enum LoginType {
        /**
         * LOGIN is 1 here but 2 in IsExit, so the same name does not carry the same code.
         */
        LOGIN(1),
        LOCK_SCREEN(2);
        public final int value;

        LoginType(int value) {
            this.value = value;
        }
    }

    public enum EntryLockScreenType {
        /**
         * DEFAULT is 0 in this and the two following entry enums, and FROM_NOTIFICATION is 1 in
         * EntryMessageType but 1 and 2 differ here.
         */
        DEFAULT(0),
        FROM_NOTIFICATION(1),
        FROM_INVITE(2);
        public final int value;

        EntryLockScreenType(int value) {
            this.value = value;
        }
    }

    public enum EntryNewFriendType {
        DEFAULT(0),
        FROM_INVITE(1);
        public final int value;

        EntryNewFriendType(int value) {
            this.value = value;
        }
    }

    public enum EntryMessageType {
        DEFAULT(0),
        FROM_NOTIFICATION(1);
        public final int value;

        EntryMessageType(int value) {
            this.value = value;
        }
    }

    public enum DecryptStatus {
        /**
         * Codes run 0 to 3 in declared order.
         */
        NOT_YET(0),
        DESCRYPT_ING(1),
        DESCRYPT_OVER(2),
        DESCRYPT_FAILED(3);
        public final int value;

        DecryptStatus(int value) {
            this.value = value;
        }
    }

    public enum LockType {
        /**
         * Values are list positions, not time amounts: FIVE_MINUTE is 3 and HALF_HOUR is 4.
         */
        NOW(1),
        ONE_MINUTE(2),
        FIVE_MINUTE(3),
        HALF_HOUR(4),
        NEVER(5);
        public final int value;

        LockType(int value) {
            this.value = value;
        }
    }

    public enum FolderId {
        /**
         * The four codes match the first four of FolderType, PICTURE 1 through TEXT 4.
         */
        PICTURE(1),
        VOICE(2),
        VIDEO(3),
        TEXT(4);
        public final int value;

        FolderId(int value) {
            this.value = value;
        }

    }

    public enum FolderType {
        /**
         * Extends FolderId's codes 1 to 4 with 5, 6 and 7.
         */
        PICTURE(1),
        VOICE(2),
        VIDEO(3),
        TEXT(4),
        CLOUND(5),
        FRIEND(6),
        NONE(7);
        public final int value;

        FolderType(int value) {
            this.value = value;
        }
    }

    public enum FileType {
        /**
         * AVATAR is 0 and MESSAGE is 1.
         */
        AVATAR(0),
        MESSAGE(1);
        public final int value;

        FileType(int value) {
            this.value = value;
        }

    }

    public enum EditContactType {
        AGREE(1),
        REFUSE(2);
        public final int value;

        EditContactType(int value) {
            this.value = value;
        }
    }

    public enum FriendStatus {
        /**
         * APPLY is "0" and AGREE is "1", the same Strings NewFriendStatus uses for INVITE and
         * CONFIM.
         */
        APPLY("0"),
        AGREE("1");

        public final String value;

        FriendStatus(String value) {
            this.value = value;
        }
    }

    public enum MessageType {
        /**
         * Codes are Strings, so compare with equals. SafeFileType reuses the same numbers for TEXT
         * to LINK as ints, so a code taken from one must be converted before it is compared with
         * the other.
         */
        TEXT("0"),
        VOICE("1"),
        PICTURE("2"),
        VIDEO("3"),
        LINK("4"),
        LOCAL_FILE("5"),
        CLOUD_FILE("6"),
        GROUP_FILE("7"),
        NOTIFY("8"), PROMPT("9");
        public final String value;

        MessageType(String value) {
            this.value = value;
        }
    }

    public enum SendStatus {
        /**
         * Codes are Strings "0" to "15"; sorting them as text puts "10" before "2", so parse them
         * before ordering by number.
         */
        DEFAULT("0"),
        SUCCESS("1"),
        HAS_BEEN_SERVED("2"),
        HAS_READ("3"),
        FAILURE("4"),
        PROCESSING("5"),
        RELATIONSHIP_ERROR("6"),
        DESTROY("7"),
        UNDOWNLOAD("8"),
        UNREAD("9"),
        HAS_DOWNLOAD("10"),
        CLOUD_FILE_ALREAD_ACCEPT("11"),
        CLOUD_FILE_REFUSED_ACCEPT("12"),
        ABOTRMESSAGE("13"),
        ABOTRMESSAGELIVING("14"),
        CLOUD_FILE_RECEIVER_FAILED("15");
        public final String value;

        SendStatus(String value) {
            this.value = value;
        }
    }

    public enum IsExit {
        /**
         * EXIT is 1 and LOGIN is 2.
         */
        EXIT(1),
        LOGIN(2);
        public final int value;

        IsExit(int value) {
            this.value = value;
        }
    }

    public enum PasswordType {
        /**
         * BASE_PASSWORD is 1 and DISGUISE_PASSWORD is 2.
         */
        BASE_PASSWORD(1),
        DISGUISE_PASSWORD(2);
        public final int value;

        PasswordType(int value) {
            this.value = value;
        }

    }

    public enum ScreenStatus {
        /**
         * ON is 2 and OFF is 1, the reverse of declared order.
         */
        ON(2),
        OFF(1);
        public final int value;

        ScreenStatus(int value) {
            this.value = value;
        }

    }

    public enum NewFriendStatus {
        /**
         * String codes "0" to "3" in declared order.
         */
        INVITE("0"),
        CONFIM("1"),
        JIECHU("2"),
        REFUSE("3");

        public final String value;

        NewFriendStatus(String value) {
            this.value = value;
        }
    }

    public enum SwitchStatus {
        /**
         * OPEN is 1 and CLOSE is 2, so neither is 0.
         */
        OPEN(1),
        CLOSE(2);

        public final int value;

        SwitchStatus(int value) {
            this.value = value;
        }
    }

    public enum GuideType {
        /**
         * APP_FIRST is 1 and ABOUT_US is 2.
         */
        APP_FIRST(1),
        ABOUT_US(2);

        public final int value;

        private GuideType(int value) {
            this.value = value;
        }
    }
}
