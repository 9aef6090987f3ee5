/*
 * Gives every text key a small Int and maps it back to its name. The nested string object holds
 * Int constants numbered 0 through 421, and the stringNames array in R lists the key names in the
 * same order, so indexing the array with a constant returns that constant's own name. Both lists
 * follow the sorted order of the names, and the numbering has no gaps, so a constant's value
 * equals its rank in that order. Adding, removing or renaming a key means editing both lists at
 * the same position and renumbering every constant after it.
 */
package com.talvalor.opus.media.player

object R {
    // Resource names, indexed by the constants in [string]
    val stringNames = arrayOf("a_new_version_is_available_please_update_to_continue","accept","account_refresh_failed","active_playlist","add_playlists_from_the_mobile_app_then_refresh_this_screen","add_to_favorites","add_your_playlist","add_your_playlist_2","added_to_favorites","all_platforms","all_playlists","app_name","are_you_sure_you_want_to_log_out","are_you_sure_you_want_to_logout","audio","audio_2","billed_monthly","buffer","by_selecting_checkbox_and_continue_means_you_read_all_the_required_legal_documents_and_accepting_it","cancel","change_playlist","checking_device_availability","clear_all_continue_watching","clear_all_recently_watched","close","concurrent_users","configuration_error","connect_all_your_devices","connect_your_tv","connection_restored","continue_s_e","continue_watching","continue_watching_cleared","continue_watching_update_failed","copyright_complaint","default_playlist","delete","delete_from_recently_watched","device_limit_reached","device_removed","devices","done","e_mail","enable_subtitles_by_default","error","explore_details","favorite_live_tvs","favorite_movies","favorite_series","favorite_update_failed","favorites","finishing","free_limit_reached_message","free_limit_reached_title","free_user","general","handshake_failed","have_you_tried_our_opus_vpn_app_you_can_access_it_under_settings","hidden_from_continue_watching","hide_from_continue_watching","home","i_read_and_agree_to_the_privacy_policy_and_terms_and_conditions","if_subtitles_are_available_they_will_be_enabled_by_default","if_you_are_happy_with_our_app_don_t_forget_to_leave_us_a_5_star_review","incorrect_playlist_password","invalid_email_address","it_syncs_to_your_tv_automatically","just_month","legal","legal_documents_are_available_on_the_opus_website","license_agreement","lifetime","live","live_tv","lld","lld_2","lld_3","lld_4","lld_min_left","lld_premium_devices","lld_seconds","locked","log_out","logged_out","logout","logout_failed","manage_playlists_on_mobile_devices_refresh_to_sync_and_view_the_latest_updates","manage_your_devices_in_the_opus_mobile_app_and_free_up_a_slot_for_this_device_once_a_device_slot_becomes_available_this_tv_will_continue_automatically","maximum_devices","medium","message","message_has_been_sent_successfully","message_must_be_at_least_50_characters","min","monthly","more_info","movies","next_episode","no_active_purchase_was_found_to_restore","no_app_yet_you_ll_be_taken_to_your_app_store","no_content_available","no_internet_connection","no_playlist_selected","no_playlists_yet","no_program_information","no_renewal","no_results_found","not_set","note","of_the_content","off","ok","on","one_payment_for_tv_phone_and_tablet","one_time_payment","open_full_description","opus_iptv_is_an_advanced_player_that_uses_m3u_and_json_user_created_playlists_we_do_not_provide_any_actual_playlists_or_contents","opus_tv_remote","opus_vpn","opus_vpn_2","opus_vpn_is_available_on_the_app_store_for_apple_tv_search_for_opus_vpn_on_the_app_store_to_download_it","or_enter_this_code_in_the_opus_app","other","other_settings","other_settings_are_managed_from_the_opus_mobile_app","password","password_verification_failed","paywall_all_platforms","paywall_all_platforms_emphasis","paywall_devices","paywall_devices_in_sync","paywall_group_title","paywall_max_devices","paywall_no_renewal","paywall_save_percent","paywall_three_months","play","playback_could_not_be_recovered","playback_error","playback_failed","playback_failed_lld","playback_recovery_failed_after_multiple_attempts","playback_source_failed_with_status_code_lld","playback_url_is_missing","player_settings","playlist_actions_such_as_adding_editing_deleting_updating_frequency_and_auto_open_are_managed_on_your_mobile_device_and_synced_across_all_your_devices","playlist_expiration_date","playlist_locked","playlist_parse_failed","playlist_password_done","playlist_ready","playlist_refresh_failed","playlist_sync_failed","playlist_update_failed","please_enter_the_password_to_open_this_playlist","please_fill_all_fields","please_visit_https_www_opusmediaplayer_com_copyright_complaint_to_see_copyright_complaint","please_visit_https_www_opusmediaplayer_com_privacy_policy_to_see_privacy_policy","please_visit_https_www_opusmediaplayer_com_terms_and_conditions_to_see_terms_and_conditions","populars","preferences","preferred_audio_language","preferred_subtitle_language","premium","premium_features_are_now_unlocked","press_and_hold_to_see_the_options","press_down_to_retry","privacy_policy","pro_user","program_guide","program_guide_could_not_be_loaded","purchase_could_not_be_completed_please_try_again","qr_code","qr_scan_again_prefix","qr_step1_body","qr_step1_title","qr_step2_body","qr_step2_title","qr_step3_body","qr_step3_title","qr_sync_body_android","qr_title_line1","qr_title_line2","qr_tv_not_found","rate_us","recently_added_lives","recently_added_movies","recently_added_series","recently_watched_cleared","recently_watched_lives","recently_watched_update_failed","refresh_playlists","remove_from_favorites","removed_from_favorites","removed_from_recently_watched","request_failed_please_try_again_later","restore_purchase","s","s_10","s_3_months","s_continue","save_lld","scan_again_from","scan_the_qr_code","scan_the_qr_code_to","scan_the_qr_code_to_download_the_app","scan_this_qr_code_with_the_opus_app","search","searching","season","season_2","season_episode","season_lld","seasons_episodes","send","series","session_expired","settings","settings_invite_or_join_a_setup","something_went_wrong","start_over","start_watching","subscribe_to_opus_premium_to_keep_watching","subtitle","subtitle_off","subtitle_size","subtitles","support_center","tap_to_mark","terms_conditions","the_home_screen","this_application_is_designed_to_use_with_the_user_s_own_or_created_playlist_with_legal_contents","today","tomorrow","total_content","total_live_tv","total_movies","total_series","trailer","trailer_could_not_be_opened","turn_your_phone_into_a_universal_remote_control_over_1_000_tvs_and_tv_boxes_with_opus_tv_remote","tv_not_found","tv_phone_and_tablet","unknown_date","unlimited","up_to_lld_devices_all_in_sync","update","update_available_message","update_available_title","update_contents","update_downloading_message","update_downloading_title","update_failed_message","update_failed_title","update_install_permission_message","update_install_permission_title","update_later","update_not_ready_message","update_open_settings","update_required","update_try_again","updating","updating_content","upgrade_to_premium","uploading_lives","uploading_movies","uploading_series","use_freely_on_all_platforms","user_support_is_only_available_in_english","video","watch","we_are_currently_updating_the_contents_of_your_playlist_please_wait_this_may_take_1_2_minutes","we_are_not_responsible_for_misuse_of_copyright_or_third_party_contents_using_our_software_and_please_check_your_contents_are_legal_and_or_you_have_rights_to_use_and_or_record","we_will_reply_to_your_email_address","win_account","win_all","win_all_channels","win_app_language","win_app_language_desc","win_aspect_auto","win_aspect_fill","win_aspect_ratio","win_aspect_stretch","win_audio_and_subtitles","win_back","win_back_home","win_cancel","win_cast","win_categories","win_categories_saved","win_change_pin","win_change_playlist","win_channels","win_check_again","win_choose_playlist","win_clear_all","win_close","win_confirm_pin","win_contact_us","win_continue","win_copied","win_copy","win_current_pin","win_delete","win_delete_all_data","win_delete_all_data_desc","win_details","win_device_limit_title","win_director","win_edit_categories","win_edit_home","win_email","win_episodes","win_expand","win_favorites_synced","win_free_limit_body","win_free_plan","win_free_time_expired","win_full_screen_hint","win_general","win_genre","win_get_opus_body","win_get_opus_on_phone","win_get_started","win_hardware_decoding","win_hardware_decoding_desc","win_hide_all","win_how_it_works","win_invalid_email","win_join_body","win_join_note","win_join_title","win_keys_hint","win_loading","win_mark_all_read","win_message","win_message_sent","win_mini_player","win_more_from_opus","win_more_info","win_my_playlist","win_new_pin","win_next","win_no_notifications","win_not_content_provider","win_nothing_to_continue","win_notifications","win_now","win_now_button","win_on","win_open_link","win_open_tv_guide","win_opens_store","win_or_enter_code","win_order_first_last","win_order_last_first","win_parental_control","win_parental_desc","win_pin_four_digits","win_pin_removed","win_pin_set","win_pins_dont_match","win_playlist","win_premium_active","win_reload","win_remote_body","win_retry","win_save","win_scan_to_download","win_search_articles","win_search_hint","win_see_all","win_select_channel","win_send","win_show_all","win_step1","win_step2","win_step3","win_subtitle_delay","win_system_language","win_titles","win_today","win_turn_off_pin","win_up_next","win_update_body","win_update_now","win_upgrade_on_phone","win_use_without_limits","win_users_worldwide","win_version","win_view_less","win_view_more","win_visible_count","win_vlc_missing","win_vpn_body","win_waiting_for_phone","win_watch_channel","win_watch_now","win_watched","win_welcome_body","win_welcome_title","win_whats_new","win_whats_new_1","win_whats_new_2","win_whats_new_3","win_whats_new_4","win_whats_new_5","win_wrong_pin","win_you_may_also_like","with_a_qr_code","with_everything","yearly","yesterday","you_are_responsible_to_check_your_created_playlists_contents_are_legal_and_you_have_full_rights_to_use_and_or_record_contents","you_can_organize_sort_or_hide_categories_in_settings","you_can_update_the_update_frequency_of_playlist_contents_in_settings","you_can_use_opus_iptv_on_both_apple_tv_and_android_tv","you_can_write_down_your_problems_and_suggestions","you_don_t_have_any_favorites","your_hereby_agree_to_terms_here_otherwise_do_not_use_the_app","your_message_must_be_at_least_50_characters","youremailaddress_domain_com")

    /**
     * Each member is a Kotlin const val, so the compiler copies its number into every caller
     * instead of reading it at run time. Code compiled against old numbers keeps those numbers
     * until it is rebuilt. The values start at 0 and rise by exactly one per line, which matches
     * the zero-based indexes of stringNames: the first constant picks the first name and 421 picks
     * the last. Any value outside 0..421, including a negative one, makes stringNames[...] throw
     * ArrayIndexOutOfBoundsException rather than return a name.
     */
    object string {
        // Index 0 goes to the name that sorts first. It comes before "accept" because the names
        // are compared character by character and '_' (code 95) is lower than 'c' (code 99). So
        // stringNames[R.string.a_new_version_is_available_please_update_to_continue] is
        // stringNames[0], which is this same name.
        const val a_new_version_is_available_please_update_to_continue = 0
        // Worked lookup: R.stringNames[R.string.accept] becomes R.stringNames[1], which yields
        // "accept". If this number changed without moving the array entry, the same call would
        // return a neighbouring name and raise no error.
        const val accept = 1
        const val account_refresh_failed = 2
        const val active_playlist = 3
        const val add_playlists_from_the_mobile_app_then_refresh_this_screen = 4
        const val add_to_favorites = 5
        // This key and add_your_playlist_2 just below are separate keys with separate indexes, 6
        // and 7. The unsuffixed name sorts first because it is a prefix of the suffixed one. audio
        // and audio_2 at 14 and 15 follow the same rule, as do the later pairs ending in _2.
        const val add_your_playlist = 6
        const val add_your_playlist_2 = 7
        const val added_to_favorites = 8
        const val all_platforms = 9
        const val all_playlists = 10
        // app_name sits at 11 only because of where it falls in the sorted list. Inserting any
        // name that sorts before it would move it to 12, along with every constant after it.
        const val app_name = 11
        // This key and the one at 13 differ only in the underscore inside "log_out" versus
        // "logout". They are two distinct keys, and merging them would shift every later index by
        // one. "log_" sorts before "logo" because '_' (95) is lower than 'o' (111). The same
        // comparison places log_out, logged_out and logout at 82, 83 and 84.
        const val are_you_sure_you_want_to_log_out = 12
        const val are_you_sure_you_want_to_logout = 13
        const val audio = 14
        const val audio_2 = 15
        const val billed_monthly = 16
        const val buffer = 17
        const val by_selecting_checkbox_and_continue_means_you_read_all_the_required_legal_documents_and_accepting_it = 18
        const val cancel = 19
        const val change_playlist = 20
        const val checking_device_availability = 21
        const val clear_all_continue_watching = 22
        const val clear_all_recently_watched = 23
        const val close = 24
        const val concurrent_users = 25
        const val configuration_error = 26
        const val connect_all_your_devices = 27
        const val connect_your_tv = 28
        const val connection_restored = 29
        // continue_s_e gets 30 and continue_watching gets 31 because 's' is lower than 'w' at the
        // first character where the two names differ. The three continue_watching keys that follow
        // stay in that block.
        const val continue_s_e = 30
        const val continue_watching = 31
        const val continue_watching_cleared = 32
        const val continue_watching_update_failed = 33
        const val copyright_complaint = 34
        const val default_playlist = 35
        const val delete = 36
        const val delete_from_recently_watched = 37
        const val device_limit_reached = 38
        const val device_removed = 39
        const val devices = 40
        const val done = 41
        const val e_mail = 42
        const val enable_subtitles_by_default = 43
        const val error = 44
        const val explore_details = 45
        const val favorite_live_tvs = 46
        const val favorite_movies = 47
        const val favorite_series = 48
        const val favorite_update_failed = 49
        const val favorites = 50
        const val finishing = 51
        const val free_limit_reached_message = 52
        const val free_limit_reached_title = 53
        const val free_user = 54
        const val general = 55
        const val handshake_failed = 56
        const val have_you_tried_our_opus_vpn_app_you_can_access_it_under_settings = 57
        const val hidden_from_continue_watching = 58
        const val hide_from_continue_watching = 59
        const val home = 60
        const val i_read_and_agree_to_the_privacy_policy_and_terms_and_conditions = 61
        const val if_subtitles_are_available_they_will_be_enabled_by_default = 62
        const val if_you_are_happy_with_our_app_don_t_forget_to_leave_us_a_5_star_review = 63
        const val incorrect_playlist_password = 64
        const val invalid_email_address = 65
        const val it_syncs_to_your_tv_automatically = 66
        const val just_month = 67
        const val legal = 68
        const val legal_documents_are_available_on_the_opus_website = 69
        const val license_agreement = 70
        const val lifetime = 71
        const val live = 72
        const val live_tv = 73
        // The keys starting with lld fill 74 through 80. The bare lld comes first as the shortest
        // prefix, then lld_2 to lld_4. lld_min_left at 78 follows lld_4 because the digit '4' (52)
        // sorts below the letter 'm' (109).
        const val lld = 74
        const val lld_2 = 75
        const val lld_3 = 76
        const val lld_4 = 77
        const val lld_min_left = 78
        const val lld_premium_devices = 79
        const val lld_seconds = 80
        const val locked = 81
        const val log_out = 82
        const val logged_out = 83
        const val logout = 84
        const val logout_failed = 85
        const val manage_playlists_on_mobile_devices_refresh_to_sync_and_view_the_latest_updates = 86
        const val manage_your_devices_in_the_opus_mobile_app_and_free_up_a_slot_for_this_device_once_a_device_slot_becomes_available_this_tv_will_continue_automatically = 87
        const val maximum_devices = 88
        const val medium = 89
        const val message = 90
        const val message_has_been_sent_successfully = 91
        const val message_must_be_at_least_50_characters = 92
        const val min = 93
        const val monthly = 94
        const val more_info = 95
        const val movies = 96
        const val next_episode = 97
        const val no_active_purchase_was_found_to_restore = 98
        const val no_app_yet_you_ll_be_taken_to_your_app_store = 99
        const val no_content_available = 100
        const val no_internet_connection = 101
        const val no_playlist_selected = 102
        const val no_playlists_yet = 103
        const val no_program_information = 104
        const val no_renewal = 105
        const val no_results_found = 106
        const val not_set = 107
        const val note = 108
        const val of_the_content = 109
        const val off = 110
        const val ok = 111
        const val on = 112
        const val one_payment_for_tv_phone_and_tablet = 113
        const val one_time_payment = 114
        const val open_full_description = 115
        const val opus_iptv_is_an_advanced_player_that_uses_m3u_and_json_user_created_playlists_we_do_not_provide_any_actual_playlists_or_contents = 116
        const val opus_tv_remote = 117
        const val opus_vpn = 118
        const val opus_vpn_2 = 119
        const val opus_vpn_is_available_on_the_app_store_for_apple_tv_search_for_opus_vpn_on_the_app_store_to_download_it = 120
        const val or_enter_this_code_in_the_opus_app = 121
        const val other = 122
        const val other_settings = 123
        const val other_settings_are_managed_from_the_opus_mobile_app = 124
        const val password = 125
        const val password_verification_failed = 126
        // The paywall_ keys fill 127 through 135 as one block. paywall_no_renewal is a different
        // key from no_renewal at 105. Names that share an ending but not a beginning end up far
        // apart in this numbering, so related keys cannot be found by looking near each other.
        const val paywall_all_platforms = 127
        const val paywall_all_platforms_emphasis = 128
        const val paywall_devices = 129
        const val paywall_devices_in_sync = 130
        const val paywall_group_title = 131
        const val paywall_max_devices = 132
        const val paywall_no_renewal = 133
        const val paywall_save_percent = 134
        const val paywall_three_months = 135
        // Each entry is only a name. Nothing in R stores text, so lookups through these constants
        // return the key itself, such as "play" for 136.
        const val play = 136
        const val playback_could_not_be_recovered = 137
        const val playback_error = 138
        const val playback_failed = 139
        const val playback_failed_lld = 140
        const val playback_recovery_failed_after_multiple_attempts = 141
        const val playback_source_failed_with_status_code_lld = 142
        const val playback_url_is_missing = 143
        const val player_settings = 144
        const val playlist_actions_such_as_adding_editing_deleting_updating_frequency_and_auto_open_are_managed_on_your_mobile_device_and_synced_across_all_your_devices = 145
        const val playlist_expiration_date = 146
        const val playlist_locked = 147
        const val playlist_parse_failed = 148
        const val playlist_password_done = 149
        const val playlist_ready = 150
        const val playlist_refresh_failed = 151
        const val playlist_sync_failed = 152
        const val playlist_update_failed = 153
        const val please_enter_the_password_to_open_this_playlist = 154
        const val please_fill_all_fields = 155
        const val please_visit_https_www_opusmediaplayer_com_copyright_complaint_to_see_copyright_complaint = 156
        const val please_visit_https_www_opusmediaplayer_com_privacy_policy_to_see_privacy_policy = 157
        const val please_visit_https_www_opusmediaplayer_com_terms_and_conditions_to_see_terms_and_conditions = 158
        const val populars = 159
        const val preferences = 160
        const val preferred_audio_language = 161
        const val preferred_subtitle_language = 162
        const val premium = 163
        const val premium_features_are_now_unlocked = 164
        const val press_and_hold_to_see_the_options = 165
        const val press_down_to_retry = 166
        const val privacy_policy = 167
        const val pro_user = 168
        const val program_guide = 169
        const val program_guide_could_not_be_loaded = 170
        const val purchase_could_not_be_completed_please_try_again = 171
        const val qr_code = 172
        const val qr_scan_again_prefix = 173
        // In each qr_step group the _body key gets the lower number and _title the next one,
        // because 'b' sorts before 't'. Steps 1 to 3 therefore alternate across 174 through 179
        // rather than grouping all titles together.
        const val qr_step1_body = 174
        const val qr_step1_title = 175
        const val qr_step2_body = 176
        const val qr_step2_title = 177
        const val qr_step3_body = 178
        const val qr_step3_title = 179
        const val qr_sync_body_android = 180
        const val qr_title_line1 = 181
        const val qr_title_line2 = 182
        const val qr_tv_not_found = 183
        const val rate_us = 184
        const val recently_added_lives = 185
        const val recently_added_movies = 186
        const val recently_added_series = 187
        const val recently_watched_cleared = 188
        const val recently_watched_lives = 189
        const val recently_watched_update_failed = 190
        const val refresh_playlists = 191
        const val remove_from_favorites = 192
        const val removed_from_favorites = 193
        const val removed_from_recently_watched = 194
        const val request_failed_please_try_again_later = 195
        const val restore_purchase = 196
        // The shortest name in the s block, 197, sorts before every longer name that starts with
        // it. s_10 at 198 comes before s_3_months at 199 because digits are compared as
        // characters, '1' before '3', not as numbers.
        const val s = 197
        const val s_10 = 198
        const val s_3_months = 199
        // s_continue at 200 comes before save_lld at 201 because the second characters are
        // compared: '_' (95) is lower than 'a' (97). A new key starting with "sa" would therefore
        // go after this line, not before it.
        const val s_continue = 200
        const val save_lld = 201
        const val scan_again_from = 202
        const val scan_the_qr_code = 203
        const val scan_the_qr_code_to = 204
        const val scan_the_qr_code_to_download_the_app = 205
        const val scan_this_qr_code_with_the_opus_app = 206
        const val search = 207
        const val searching = 208
        // season, season_2, season_episode and season_lld take 209 through 212. seasons_episodes
        // takes 213 because, after "season", '_' sorts below 's'.
        const val season = 209
        const val season_2 = 210
        const val season_episode = 211
        const val season_lld = 212
        const val seasons_episodes = 213
        const val send = 214
        const val series = 215
        const val session_expired = 216
        const val settings = 217
        const val settings_invite_or_join_a_setup = 218
        const val something_went_wrong = 219
        const val start_over = 220
        const val start_watching = 221
        const val subscribe_to_opus_premium_to_keep_watching = 222
        const val subtitle = 223
        const val subtitle_off = 224
        const val subtitle_size = 225
        const val subtitles = 226
        const val support_center = 227
        const val tap_to_mark = 228
        const val terms_conditions = 229
        const val the_home_screen = 230
        const val this_application_is_designed_to_use_with_the_user_s_own_or_created_playlist_with_legal_contents = 231
        const val today = 232
        const val tomorrow = 233
        const val total_content = 234
        const val total_live_tv = 235
        const val total_movies = 236
        const val total_series = 237
        const val trailer = 238
        const val trailer_could_not_be_opened = 239
        const val turn_your_phone_into_a_universal_remote_control_over_1_000_tvs_and_tv_boxes_with_opus_tv_remote = 240
        const val tv_not_found = 241
        const val tv_phone_and_tablet = 242
        const val unknown_date = 243
        const val unlimited = 244
        const val up_to_lld_devices_all_in_sync = 245
        // update and its underscore-suffixed keys take 246 through 260. updating at 261 and
        // updating_content at 262 come after them because "update_" and "updati" differ at the
        // sixth character, where 'e' sorts before 'i'.
        const val update = 246
        const val update_available_message = 247
        const val update_available_title = 248
        const val update_contents = 249
        const val update_downloading_message = 250
        const val update_downloading_title = 251
        const val update_failed_message = 252
        const val update_failed_title = 253
        const val update_install_permission_message = 254
        const val update_install_permission_title = 255
        const val update_later = 256
        const val update_not_ready_message = 257
        const val update_open_settings = 258
        const val update_required = 259
        const val update_try_again = 260
        const val updating = 261
        const val updating_content = 262
        const val upgrade_to_premium = 263
        const val uploading_lives = 264
        const val uploading_movies = 265
        const val uploading_series = 266
        const val use_freely_on_all_platforms = 267
        const val user_support_is_only_available_in_english = 268
        const val video = 269
        const val watch = 270
        const val we_are_currently_updating_the_contents_of_your_playlist_please_wait_this_may_take_1_2_minutes = 271
        const val we_are_not_responsible_for_misuse_of_copyright_or_third_party_contents_using_our_software_and_please_check_your_contents_are_legal_and_or_you_have_rights_to_use_and_or_record = 272
        const val we_will_reply_to_your_email_address = 273
        // Keys beginning with win_ form one unbroken run from 274 through 408, which is 135
        // constants. A new win_ key must be inserted at its sorted place inside this run, and
        // every value after it, up to 421, must then go up by one.
        const val win_account = 274
        const val win_all = 275
        const val win_all_channels = 276
        const val win_app_language = 277
        const val win_app_language_desc = 278
        const val win_aspect_auto = 279
        const val win_aspect_fill = 280
        const val win_aspect_ratio = 281
        const val win_aspect_stretch = 282
        const val win_audio_and_subtitles = 283
        const val win_back = 284
        const val win_back_home = 285
        const val win_cancel = 286
        const val win_cast = 287
        const val win_categories = 288
        const val win_categories_saved = 289
        const val win_change_pin = 290
        const val win_change_playlist = 291
        const val win_channels = 292
        const val win_check_again = 293
        const val win_choose_playlist = 294
        const val win_clear_all = 295
        const val win_close = 296
        const val win_confirm_pin = 297
        const val win_contact_us = 298
        const val win_continue = 299
        const val win_copied = 300
        const val win_copy = 301
        const val win_current_pin = 302
        const val win_delete = 303
        const val win_delete_all_data = 304
        const val win_delete_all_data_desc = 305
        const val win_details = 306
        const val win_device_limit_title = 307
        const val win_director = 308
        const val win_edit_categories = 309
        const val win_edit_home = 310
        const val win_email = 311
        const val win_episodes = 312
        const val win_expand = 313
        const val win_favorites_synced = 314
        const val win_free_limit_body = 315
        const val win_free_plan = 316
        const val win_free_time_expired = 317
        const val win_full_screen_hint = 318
        const val win_general = 319
        const val win_genre = 320
        const val win_get_opus_body = 321
        const val win_get_opus_on_phone = 322
        const val win_get_started = 323
        const val win_hardware_decoding = 324
        const val win_hardware_decoding_desc = 325
        const val win_hide_all = 326
        const val win_how_it_works = 327
        const val win_invalid_email = 328
        const val win_join_body = 329
        const val win_join_note = 330
        const val win_join_title = 331
        const val win_keys_hint = 332
        const val win_loading = 333
        const val win_mark_all_read = 334
        const val win_message = 335
        const val win_message_sent = 336
        const val win_mini_player = 337
        const val win_more_from_opus = 338
        const val win_more_info = 339
        const val win_my_playlist = 340
        const val win_new_pin = 341
        const val win_next = 342
        const val win_no_notifications = 343
        const val win_not_content_provider = 344
        const val win_nothing_to_continue = 345
        const val win_notifications = 346
        // win_now at 347, win_now_button at 348 and win_on at 349 follow the prefix-first rule. A
        // name that extends win_now sorts right after it and before any name whose next letter is
        // higher.
        const val win_now = 347
        const val win_now_button = 348
        const val win_on = 349
        const val win_open_link = 350
        const val win_open_tv_guide = 351
        const val win_opens_store = 352
        const val win_or_enter_code = 353
        const val win_order_first_last = 354
        const val win_order_last_first = 355
        const val win_parental_control = 356
        const val win_parental_desc = 357
        const val win_pin_four_digits = 358
        const val win_pin_removed = 359
        const val win_pin_set = 360
        const val win_pins_dont_match = 361
        const val win_playlist = 362
        const val win_premium_active = 363
        const val win_reload = 364
        const val win_remote_body = 365
        const val win_retry = 366
        const val win_save = 367
        const val win_scan_to_download = 368
        const val win_search_articles = 369
        const val win_search_hint = 370
        const val win_see_all = 371
        const val win_select_channel = 372
        const val win_send = 373
        const val win_show_all = 374
        const val win_step1 = 375
        const val win_step2 = 376
        const val win_step3 = 377
        const val win_subtitle_delay = 378
        const val win_system_language = 379
        const val win_titles = 380
        const val win_today = 381
        const val win_turn_off_pin = 382
        const val win_up_next = 383
        const val win_update_body = 384
        const val win_update_now = 385
        const val win_upgrade_on_phone = 386
        const val win_use_without_limits = 387
        const val win_users_worldwide = 388
        const val win_version = 389
        const val win_view_less = 390
        const val win_view_more = 391
        const val win_visible_count = 392
        const val win_vlc_missing = 393
        const val win_vpn_body = 394
        const val win_waiting_for_phone = 395
        const val win_watch_channel = 396
        const val win_watch_now = 397
        const val win_watched = 398
        const val win_welcome_body = 399
        const val win_welcome_title = 400
        const val win_whats_new = 401
        // win_whats_new at 401 is followed by _1 through _5 at 402 to 406. Adding a
        // win_whats_new_6 would take 407 and move win_wrong_pin and every later key up by one.
        const val win_whats_new_1 = 402
        const val win_whats_new_2 = 403
        const val win_whats_new_3 = 404
        const val win_whats_new_4 = 405
        const val win_whats_new_5 = 406
        const val win_wrong_pin = 407
        const val win_you_may_also_like = 408
        // with_a_qr_code follows the win_ block because "win" and "wit" differ at the third
        // letter, where 'n' sorts below 't'. The numbering simply continues from 408 to 409.
        const val with_a_qr_code = 409
        const val with_everything = 410
        const val yearly = 411
        const val yesterday = 412
        const val you_are_responsible_to_check_your_created_playlists_contents_are_legal_and_you_have_full_rights_to_use_and_or_record_contents = 413
        const val you_can_organize_sort_or_hide_categories_in_settings = 414
        const val you_can_update_the_update_frequency_of_playlist_contents_in_settings = 415
        const val you_can_use_opus_iptv_on_both_apple_tv_and_android_tv = 416
        const val you_can_write_down_your_problems_and_suggestions = 417
        const val you_don_t_have_any_favorites = 418
        const val your_hereby_agree_to_terms_here_otherwise_do_not_use_the_app = 419
        const val your_message_must_be_at_least_50_characters = 420
        // The last constant, 421, must match the last stringNames entry. A name that sorts after
        // this one can be added without renumbering anything: append it to the array and give it
        // 422. A name added anywhere else moves every later index.
        const val youremailaddress_domain_com = 421
    }

}
