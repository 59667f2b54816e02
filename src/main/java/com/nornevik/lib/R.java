package com.nornevik.lib;

public final class R {

    public static final class string {
    	public static final int downloadfile_sdcard_no_more_space = 2131099648;
    	public static final int message_lan_download = 2131099649;
        public static final int message_server_no_more_space = 2131099650;
        public static final int net_connect_3g = 2131099651;
        public static final int net_connect_gprs = 2131099652;
        public static final int kb_default_picdic = 2131099653;
        public static final int kb_net_error = 2131099654;
        public static final int str_conflict = 2131099655;
        public static final int kb_uploadtask_messagebox_title = 2131099656;
        public static final int kb_uploadtask_messagebox_twotitle = 2131099657;
        public static final int kb_favorites_messagebox_title = 2131099658;
        public static final int kb_favorites_messagebox_twotitle = 2131099659;
    }
}
