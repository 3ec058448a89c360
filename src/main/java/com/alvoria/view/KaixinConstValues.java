/*
 * Declares compile-time constants only, with no behavior: string keys grouped by name prefix,
 * nested static classes holding further key groups, and int repost type codes. Several names share
 * one value, such as "ctime", "strctime", "fname", "fuid", "title" and "id", so a value alone
 * cannot tell which constant a caller used. Each field is a static final primitive or String set
 * from a literal, so the compiler copies its value into every class that references it. A changed
 * value therefore takes effect only in classes that are recompiled.
 */
package com.alvoria.view;

/**
 * The class holds no instance state and has the implicit public constructor, so creating an
 * instance gives nothing beyond the static fields.
 */
public class KaixinConstValues {

    /**
     * The two mode values differ only in their suffix. A value built at run time is not guaranteed
     * to be the same instance as the interned literal, so it must be compared with equals rather
     * than ==.
     */
    public static final String MODE_FROM_NEWS = "mode_from_news";

    public static final String MODE_FROM_MSG = "mode_from_msg";

    public static final String KXBROADCAST_MESSAGE_SHOW_MENU = "com.alvoria.com.showmenu";
    
    public static final String ACTION_DESKTOP_RECEIVER = "com.alvoria.activity.desktop.selector";
	
	/**
	 * KXDIVID is the single character U+2016 (double vertical line), not the ASCII pipe. It is not
	 * a regex metacharacter, so String.split splits on it literally, whereas a bare "|" would be
	 * read as an empty alternation.
	 */
	public static final String KXDIVID = "‖";
	
	/**
	 * The "me" time key shares its value "strctime" with the record list, diary list, news feed
	 * and repost home keys. The friend variant below uses "repaste_time", the same value as
	 * _COLUMN_NewsFeed_REPASTETIME.
	 */
	public static final String COLUMN_SHARED_POST_ME_TIME = "strctime";
	
	public static final String COLUMN_SHARED_POST_FRIEND_TIME = "repaste_time";

    /**
     * <link>在整理纯文本格式链接时</link>
     */
    public static final String KXLINK_S_SYMBOL = "[|s|]";

    /**
     * The start, middle and end markers share the "[|x|]" shape and differ only in the inner
     * letter, so a search must match the whole five-character token. Because "[" and "|" are regex
     * metacharacters, passing a marker to split or replaceAll needs Pattern.quote, while indexOf
     * and replace take it literally.
     */
    public static final String KXLINK_M_SYMBOL = "[|m|]";

    /**
     * <link>在整理纯文本格式链接时</link>
     */
    public static final String KXLINK_E_SYMBOL = "[|e|]";

    /**
     * Link type codes are strings, not ints. "-1" and "0" must be compared with equals, or parsed
     * with Integer.parseInt to get -1 and 0.
     */
    public static final String KXLINK_TYPE_ORG = "-1";

    public static final String KXLINK_TYPE_USER = "0";

    public static final String _COLUMN_FRIENDLIST_FRIENDS = "friends";
    /**
     * "fuid" and "fname" here are also the values of the vote, news feed, image and comment keys,
     * so these constants are interchangeable by value.
     */
    public static final String _COLUMN_FRIENDLIST_FUID = "fuid";
    public static final String _COLUMN_FRIENDLIST_FNAME = "fname";
    public static final String _COLUMN_FRIENDLIST_FLOGO = "flogo";
    public static final String _COLUMN_FRIENDLIST_GENDER = "gender";
    public static final String _COLUMN_FRIENDLIST_PY = "py";
    public static final String _COLUMN_FRIENDLIST_FPY = "fpy";

    public static final String _COLUMN_FRIENDLIST_ONLINES = "onlines";
    public static final String _COLUMN_FRIENDLIST_ONLINE = "online";
    public static final String _COLUMN_FRIENDLIST_ONLINETOTAL = "onlinetotal";
    public static final String _COLUMN_FRIENDLIST_STATE = "state";
    public static final String _COLUMN_FRIENDLIST_VISITORS = "visitors";
    public static final String _COLUMN_FRIENDLIST_VTIME = "vtime";
    public static final String _COLUMN_FRIENDLIST_STRVTIME = "strvtime";
    public static final String _COLUMN_FRIENDLIST_STARFRIENDS = "starfriends";
    public static final String _COLUMN_FRIENDLIST_ISFRIEND = "isfriend";
    public static final String _COLUMN_FRIENDLIST_STOTAL = "stotal";

    public static final String _COLUMN_Replists = "replists";
    public static final String _COLUMN_Record_Images = "images";

    public static final String _COLUMN_Record_Image_Small = "thumbnail";
    public static final String _COLUMN_Record_Image_Big = "large";

    /**
     * _COLUMN_RECORD_LIST_RID and _COLUMN_NEWSFEED_RID below both hold "rid".
     */
    public static final String _COLUMN_RECORD_LIST_RID = "rid";
    public static final String _COLUMN_RECORD_LIST_CONTENT = "content";
    public static final String _COLUMN_RECORD_LIST_CTIME = "ctime";
    public static final String _COLUMN_RECORD_LIST_STRCTIME = "strctime";
    public static final String _COLUMN_RECORD_LIST_COMMENTNUM = "commentnum";
    public static final String _COLUMN_RECORD_LIST_UPNUM = "upnum";

    // Record Publish send Info
    public static final String _COLUMN_NEWSFEED_RID = "rid";

    /**
     * Vote keys overlap: "votenum" is held by both _COLUMN_VOTE_VOTENUM and
     * _COLUMN_VOTE_ANSWER_VOTENUM, "answer" by both the result and answer groups, and "fname" and
     * "ctime" by the result group and many others. Only the field name records which group a
     * constant belongs to.
     */
    public static final String _COLUMN_VOTE_TYPE = "type";
    public static final String _COLUMN_VOTE_SUMMARY = "summary";
    public static final String _COLUMN_VOTE_TOTAL = "total";
    public static final String _COLUMN_VOTE_FRIENDLOGO = "logo";
    public static final String _COLUMN_VOTE_FNAME = "fname";
    public static final String _COLUMN_VOTE_ENDTIME = "endtime";
    public static final String _COLUMN_VOTE_LIMITLIST = "limitlist";
    public static final String _COLUMN_VOTE_ANSWERLIST = "answerlist";
    public static final String _COLUMN_VOTE_RESULTLIST = "resultlist";
    public static final String _COLUMN_VOTE_FUID = "fuid";
    public static final String _COLUMN_VOTE_POS = "pos";
    public static final String _COLUMN_VOTE_UP_VID = "upvid";
    public static final String _COLUMN_VOTE_DOWN_VID = "downvid";
    public static final String _COLUMN_VOTE_TITLE = "title";
    public static final String _COLUMN_VOTE_CTIME = "ctime";
    public static final String _COLUMN_VOTE_INTRO = "intro";
    public static final String _COLUMN_VOTE_VOTENUM = "votenum";

    public static final String _COLUMN_VOTE_RESULT_UID = "uid";
    public static final String _COLUMN_VOTE_RESULT_FNAME = "fname";
    public static final String _COLUMN_VOTE_RESULT_ANSWER = "answer";
    public static final String _COLUMN_VOTE_RESULT_CTIME = "ctime";
    
    public static final String _COLUMN_VOTE_ANSWER_ANSWER = "answer";
    public static final String _COLUMN_VOTE_ANSWER_VOTENUM = "votenum";
    public static final String _COLUMN_VOTE_ANSWER_VOTEPERCENT = "votepercent";

    public static final String _COLUMN_SHARED_POST_FRIEND_NAME = "friend_name";
    public static final String _COLUMN_SHARED_POST_FRIEND_UID = "friend_uid";
    public static final String _COLUMN_SHARED_POST_FRIEND_LOGO = "friend_logo";
    /**
     * The shared-post logo key is "logo50", unlike the "logo" and "flogo" values used by the other
     * logo keys.
     */
    public static final String _COLUMN_SHARED_POST_LOGO = "logo50";

    public static final String _COLUMN_NewsFeed_Title = "title";
    public static final String _COLUMN_NewsFeed_Imglist = "imglist";
    public static final String _COLUMN_NewsFeed_Commentflag = "commentflag";
    public static final String _COLUMN_NewsFeed_Ntype = "ntype";
    public static final String _COLUMN_NewsFeed_Newsid = "id";
    public static final String _COLUMN_NewsFeed_Fname = "fname";
    public static final String _COLUMN_NewsFeed_Fuid = "fuid";
    public static final String _COLUMN_NewsFeed_Ntypename = "ntypename";
    public static final String _COLUMN_NewsFeed_Cnum = "cnum";
    public static final String _COLUMN_NewsFeed_Upnum = "upnum";
    public static final String _COLUMN_NewsFeed_Flogo = "flogo";
    /**
     * _COLUMN_NewsFeed_Time and _COLUMN_NewsFeed_Ctime both hold "ctime", so either name reads the
     * same value. The string form is under _COLUMN_NewsFeed_TimeString as "strctime".
     */
    public static final String _COLUMN_NewsFeed_Time = "ctime";
    public static final String _COLUMN_NewsFeed_Replist = "replist";
    public static final String _COLUMN_NewsFeed_Ctime = "ctime";
    public static final String _COLUMN_NewsFeed_Stime = "stime";
    public static final String _COLUMN_NewsFeed_TimeString = "strctime";
    public static final String _COLUMN_NewsFeed_REPASTETIME = "repaste_time";

    public static final String _COLUMN_NewsFeed_SourceID = "source_id";
    public static final String _COLUMN_NewsFeed_Source = "source"; // 图片或视频信息
    public static final String _COLUMN_NewsFeed_Star = "star"; // 热点标识 1
    // 热点，0或缺省，非热点
    public static final String _COLUMN_NewsFeed_Tnum = "tnum";
    public static final String _COLUMN_NewsFeed_Location = "location";
    public static final String _COLUMN_NewsFeed_Privacy = "privacy";
    /**
     * RepId and RepTitle repeat the values of _COLUMN_NewsFeed_Newsid ("id") and
     * _COLUMN_NewsFeed_Title ("title").
     */
    public static final String _COLUMN_NewsFeed_RepId = "id";
    public static final String _COLUMN_NewsFeed_RepTitle = "title";
    public static final String _COLUMN_NewsFeed_RepCategory = "category";
    public static final String _COLUMN_NewsFeed_SubInfo = "sub_info";
    public static final String _COLUMN_NewsFeed_Intro = "intro";
    public static final String _COLUMN_NewsFeed_Thumbnail = "thumbnail";


    /**
     * The sub-info image key is "img_list", with an underscore, while the top-level
     * _COLUMN_NewsFeed_Imglist is "imglist". The two cannot be swapped even though their names are
     * alike.
     */
    public static final String _COLUMN_NewsFeed_SubInfo_ImgList = "img_list";
    public static final String _COLUMN_NewsFeed_SubInfo_INTRO = "intro";
    public static final String _COLUMN_NewsFeed_SubInfo_Location = "location";
    public static final String _COLUMN_NewsFeed_SubInfo_Title = "title";

    /**
     * Nested groups are static classes reached as KaixinConstValues.DiaryInfo and the like. Their
     * field names may repeat names used elsewhere without a clash, because each lives in its own
     * class scope.
     */
    public static class DiaryInfo {
        public static final String _COLUMN_DIARY_LIST_DID = "did";
        public static final String _COLUMN_DIARY_LIST_CONTENT = "content";
        public static final String _COLUMN_DIARY_LIST_TITLE = "title";
        public static final String _COLUMN_DIARY_LIST_CTIME = "ctime";
        public static final String _COLUMN_DIARY_LIST_STRCTIME = "strctime";
        public static final String _COLUMN_DIARY_LIST_PRIVACY = "privacy";
    }
    
    public static class FriendsPhotoInfo
    {
    	public static final String _COLUMN_ALBUM_FRIENDS_OWNERNAME = "ownername";
    	public static final String _COLUMN_ALBUM_FRIENDS_OWNERID = "ownerid";
    	public static final String _COLUMN_ALBUM_FRIENDS_ALBUMID = "albumid";
    	public static final String _COLUMN_ALBUM_FRIENDS_IMG = "img";
    	public static final String _COLUMN_ALBUM_FRIENDS_TIME = "time";
    	public static final String _COLUMN_ALBUM_FRIENDS_IMGNAME = "imgname";
    }

    public static class AlbumInfo {
        public static final String _COLUMN_ALBUM_ALBUMID = "albumid";
        public static final String _COLUMN_ALBUM_ALBUMTITLE = "title";
        public static final String _COLUMN_ALBUM_COVERPIC = "coverpic";
        public static final String _COLUMN_ALBUM_COVERPIC130 = "coverpic130";
        public static final String _COLUMN_ALBUM_COVERPID = "coverpid";
        public static final String _COLUMN_ALBUM_CTIME = "ctime";
        public static final String _COLUMN_ALBUM_DESCRIBLE = "description";
        public static final String _COLUMN_ALBUM_MTIME = "mtime";
        public static final String _COLUMN_ALBUM_PRIVACY = "privacy";
        public static final String _COLUMN_ALBUM_PICNUM = "picnum";
        
    }

    public static class ImgItem {
        public static final String _COLUMN_NewsFeed_ImgPid = "pid";
        public static final String _COLUMN_NewsFeed_ImgAlbumid = "albumid";
        public static final String _COLUMN_NewsFeed_ImgThumbnail = "thumbnail";
        public static final String _COLUMN_NewsFeed_ImgTitle = "title";
        public static final String _COLUMN_NewsFeed_ImgPos = "pos";
        public static final String _COLUMN_NewsFeed_ImgAlbumtitle = "albumtitle";
        public static final String _COLUMN_NewsFeed_ImgPrivacy = "privacy";
        public static final String _COLUMN_NewsFeed_ImgFuid = "fuid";
        public static final String _COLUMN_NewsFeed_ImgPicnum = "picnum";
    }

    /**
     * Besides the per-item keys, this group holds the list key _COLUMN_ObjCommentList with value
     * "comments", so both the list and its items are reached through the same nested class.
     */
    public static class ObjCommentItem {
        public static final String _COLUMN_ObjCommentList = "comments";
        public static final String _COLUMN_ObjCommentItem_THREAD_CID = "thread_cid";
        public static final String _COLUMN_ObjCommentItem_STIME = "stime";
        public static final String _COLUMN_ObjCommentItem_FNAME = "fname";
        public static final String _COLUMN_ObjCommentItem_FLOGO = "flogo";
        public static final String _COLUMN_ObjCommentItem_FUID = "fuid";
        public static final String _COLUMN_ObjCommentItem_ABSCONT = "abscont";
        public static final String _COLUMN_ObjCommentItem_MTYPE = "mtype";
        public static final String _COLUMN_ObjCommentItem_MAINTHREAD = "mainthread";
    }

    public static final String _COLUMN_APPLIST_APPNAME = "name";
    public static final String _COLUMN_APPLIST_APPURL = "url";   
    public static final String _COLUMN_APPLIST_APPLIST = "applist";  
    
    /**
     * This top-level _COLUMN_ALBUM_ALBUMID and the one in AlbumInfo are separate fields that both
     * hold "albumid". Changing one does not change the other.
     */
    public static final String _COLUMN_ALBUM_ALBUMID = "albumid";
    
    // 转帖类型
    public static final int _COLUMN_REPOST_TYPE_WEB = 10;
    /**
     * The repost type codes are the ints 10, 20, 30 and 40, each distinct. As compile-time
     * constants they can be used directly as case labels in a switch.
     */
    public static final int _COLUMN_REPOST_TYPE_DIARY = 20;
    public static final int _COLUMN_REPOST_TYPE_PHOTO = 30;
    public static final int _COLUMN_REPOST_TYPE_VIDEO = 40;
    
    // 转帖首页的共用列表
    public static final String _COLUMN_REPOST_HOME_LIST_ID = "id";
    public static final String _COLUMN_REPOST_HOME_LIST_TITLE = "title";
    /**
     * _COLUMN_REPOST_HOME_LIST_TYPE holds "category", the same value as
     * _COLUMN_NewsFeed_RepCategory, not "type". "type" is the value of _COLUMN_VOTE_TYPE.
     */
    public static final String _COLUMN_REPOST_HOME_LIST_TYPE = "category";
    public static final String _COLUMN_REPOST_HOME_LIST_STRCTIME = "strctime";
}
