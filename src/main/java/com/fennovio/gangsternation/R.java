package com.fennovio.gangsternation;

/* Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class color {
		public static int background = 0x7f05001d;
		public static int notification = 0x7f05004b;
	}
	public static final class drawable {
		public static int ic_notification_badge = 0x7f07006c;
	}
	public static final class id {
		public static int webview = 0x7f0800b5;
	}
	public static final class layout {
		public static int activity_main = 0x7f0B001C;
	}
	public static final class mipmap {
		public static int ic_launcher = 0x7f0C0000;
	}
	public static final class string {
		public static int app_name = 0x7f0e001b;
		public static int default_web_client_id = 0x7f0e002e;
		public static int firebase_database_url = 0x7f0e0030;
		public static int gcm_defaultSenderId = 0x7f0e0031;
		public static int google_api_key = 0x7f0e0032;
		public static int google_app_id = 0x7f0e0033;
		public static int google_crash_reporting_api_key = 0x7f0e0034;
		public static int google_server_client_id = 0x7f0e0035;
		public static int google_storage_bucket = 0x7f0e0036;
		public static int notification_channel_alerts = 0x7f0e0037;
		public static int notification_channel_alerts_description = 0x7f0e0038;
		public static int notification_channel_chat_mentions = 0x7f0e0039;
		public static int notification_channel_chat_mentions_description = 0x7f0e003a;
		public static int notification_channel_general = 0x7f0e003b;
		public static int notification_channel_general_description = 0x7f0e003c;
		public static int notification_channel_messages = 0x7f0e003d;
		public static int notification_channel_messages_description = 0x7f0e003e;
		public static int project_id = 0x7f0e003f;
	}
	public static final class style {
		public static int AppTheme = 0x7f0f0005;
	}
}
