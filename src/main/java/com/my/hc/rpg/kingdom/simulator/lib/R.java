package com.my.hc.rpg.kingdom.simulator.lib;

public final class R {
	public static final class layout {
		public static final int notification_custom = 2131361831;
	}

	public static final class id {
		public static final int icon = 2131165312;
		public static final int title = 2131165400;
		public static final int text = 2131165395;
		public static final int back = 2131165252;
		public static final int layout = 2131165323;
	}

	public static final class string {
		public static final int firebase_database_url = 2131427402;
		public static final int gcm_defaultSenderId = 2131427404;
		public static final int google_storage_bucket = 2131427409;
		public static final int project_id = 2131427412;

		public static final int google_api_key = 2131427406;
		public static final int google_app_id = 2131427407;

		public static final int default_web_client_id = 2131427400;

		public static final int default_notification_channel_id = 2131427398;
		public static final int default_notification_channel_name = 2131427399;
		public static final int important_notification_channel_id = 2131427410;
		public static final int important_notification_channel_name = 2131427411;

		public static final int google_crash_reporting_api_key = 2131427408;
		public static final int app_id = 2131427355;
	}
}
