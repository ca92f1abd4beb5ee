/*
 * Maps string resource names to the int IDs that Android resource lookups such as
 * Context.getString(int) take, so code can fetch localized text without writing numbers inline.
 * The class holds only public static final int constants and a private constructor, so it has no
 * state, no instances and no required call order. All values share the upper half 0x7f12 and
 * differ in the low 16 bits. The text behind each ID is kept in the packaged resources, not here.
 * Because each field is a compile-time constant, javac copies its value into every class that
 * reads it.
 */
package com.brarilia.common;

/**
 * Final with only static members, so it works purely as a namespace: callers write R$string.Cancel
 * and never hold an instance. Renaming a field breaks its callers at compile time, which is easy
 * to spot. Changing a value breaks nothing visibly: already compiled callers keep the old number
 * they inlined until they are rebuilt.
 */
public final class R$string {
        /**
         * Lowest ID here, 0x7f120000, which is 2131886080 in decimal: 127 times 16777216 plus 18
         * times 65536. The top bit is clear, so the value stays positive in a Java int. In the
         * standard Android ID layout the top byte is the package and the next byte is the resource
         * type, and every field in this class shares both. Only the low 16 bits vary, starting at
         * 0 here and reaching 0x05eb further down.
         */
        public static final int AC2DMRegistrationErrorHasOccured = 0x7f120000;
        /**
         * Entries from here to Yes follow the low-16-bit count in steps of one. About is 0x0001,
         * and Add, three lines down, is 0x0004. That run is a property of these values only; later
         * groups have gaps.
         */
        public static final int About = 0x7f120001;
        public static final int AccessFeatureFromWebConsole = 0x7f120002;
        /**
         * The many Description entries, such as AdSpyDescription and AdwareDescription, are
         * independent IDs. Nothing in this class maps a threat category to its text, so whichever
         * code shows a category must name the matching field itself.
         */
        public static final int AdSpyDescription = 0x7f120003;
        public static final int Add = 0x7f120004;
        /**
         * The five AddBlacklist entries hold consecutive values 0x7f120005 to 0x7f120009. Code
         * should still name each field rather than add an offset to AddBlacklistCreateNew, because
         * such arithmetic fails wherever this class has gaps, such as after
         * abc_toolbar_collapse_description.
         */
        public static final int AddBlacklistCreateNew = 0x7f120005;
        public static final int AddBlacklistFromCallLog = 0x7f120006;
        public static final int AddBlacklistFromContact = 0x7f120007;
        public static final int AddBlacklistFromSmsLog = 0x7f120008;
        public static final int AddBlacklistManually = 0x7f120009;
        /**
         * AddContactToBlacklist and AddContactsToYourlist differ only in wording, at 0x0a and
         * 0x0b. Picking one over the other changes only which text is shown, not any behavior in
         * this class.
         */
        public static final int AddContactToBlacklist = 0x7f12000a;
        public static final int AddContactsToYourlist = 0x7f12000b;
        public static final int AddFromCallLog = 0x7f12000c;
        public static final int AddFromContacts = 0x7f12000d;
        public static final int AddFromSmsLog = 0x7f12000e;
        public static final int AdwareDescription = 0x7f12000f;
        public static final int AndroidMalwareDescription = 0x7f120010;
        /**
         * The anti-theft labels come in title and Desc pairs, such as AntitheftLock with
         * AntitheftLockDesc and AntitheftWipe with AntitheftWipeDesc. The lower-case
         * antitheft_lock group further down holds separate IDs, so switching a screen between the
         * two sets changes the text it loads.
         */
        public static final int AntitheftLock = 0x7f120011;
        public static final int AntitheftLockDesc = 0x7f120012;
        public static final int AntitheftMapTitle = 0x7f120013;
        public static final int AntitheftScream = 0x7f120014;
        public static final int AntitheftScreamDesc = 0x7f120015;
        public static final int AntitheftViewLocation = 0x7f120016;
        public static final int AntitheftWipe = 0x7f120017;
        public static final int AntitheftWipeDesc = 0x7f120018;
        public static final int Antivirus = 0x7f120019;
        public static final int AntivirusDesc = 0x7f12001a;
        public static final int AntivirusSubLabel = 0x7f12001b;
        /**
         * AppCheckFailed and FileCheckFailed, at 0x1c and 0x62, are distinct IDs. A caller
         * reporting a failed check has to choose between them itself.
         */
        public static final int AppCheckFailed = 0x7f12001c;
        public static final int ApplDescription = 0x7f12001d;
        public static final int ApplicationInfoQueryFailure = 0x7f12001e;
        /**
         * ApplicationInfoQueryFailure and its Desc variant sit at 0x1e and 0x1f. A title-plus-body
         * dialog built from them needs both IDs passed separately.
         */
        public static final int ApplicationInfoQueryFailureDesc = 0x7f12001f;
        public static final int ApplicationRegistrationFailure = 0x7f120020;
        public static final int ApplicationReset = 0x7f120021;
        public static final int BrariliaLockMessage = 0x7f120022;
        public static final int Back = 0x7f120023;
        public static final int BdsDescription = 0x7f120024;
        public static final int Blacklist = 0x7f120025;
        public static final int BlacklistContactCreateFailed = 0x7f120026;
        /**
         * Three duplicate-contact messages, for the whole contact, its name and its number, get
         * IDs 0x27, 0x28 and 0x29. Choosing among them belongs to the calling code, because this
         * class only names them.
         */
        public static final int BlacklistContactDuplicated = 0x7f120027;
        public static final int BlacklistContactNameDuplicated = 0x7f120028;
        public static final int BlacklistContactNumberDuplicated = 0x7f120029;
        public static final int BlacklistDesc = 0x7f12002a;
        /**
         * Blocked-call and blocked-SMS history headers are separate IDs, 0x2b and 0x2c, so a view
         * listing both kinds needs both constants.
         */
        public static final int BlacklistHistoryBlockCallHeader = 0x7f12002b;
        public static final int BlacklistHistoryBlockSmsHeader = 0x7f12002c;
        public static final int BlacklistHistoryNew = 0x7f12002d;
        public static final int BlacklistLGWarningDesc = 0x7f12002e;
        public static final int BlacklistLGWarningHeader = 0x7f12002f;
        public static final int BlacklistNotificationHeader = 0x7f120030;
        public static final int BlacklistNotificationUnview = 0x7f120031;
        public static final int BlacklistOption = 0x7f120032;
        public static final int BlockedEvents = 0x7f120033;
        public static final int BlockingOptions = 0x7f120034;
        /**
         * C2DmServiceUnavailable, TooManyC2DMApplications and UnknownC2DMError are spread across
         * the table at 0x35, 0xc5 and 0xd3, not grouped by value. Alphabetical field order, not
         * subject, decides where each one lands.
         */
        public static final int C2DmServiceUnavailable = 0x7f120035;
        public static final int Call = 0x7f120036;
        public static final int CallOwner = 0x7f120037;
        public static final int CallSms = 0x7f120038;
        public static final int Calls = 0x7f120039;
        public static final int Camera = 0x7f12003a;
        public static final int Cancel = 0x7f12003b;
        public static final int CheckingInternetConnection = 0x7f12003c;
        public static final int Close = 0x7f12003d;
        public static final int CompanyLabel = 0x7f12003e;
        public static final int ContactHistory = 0x7f12003f;
        public static final int ContactHistoryDetails = 0x7f120040;
        public static final int ContactHistoryTitle = 0x7f120041;
        public static final int Continue = 0x7f120042;
        public static final int CouldNotContactApplicationServer = 0x7f120043;
        public static final int DeactivateDeviceAdministratorMessage = 0x7f120044;
        public static final int Delete = 0x7f120045;
        /**
         * Delete confirmations come as single and multiple variants. For example,
         * DeleteSingleContactConfirmation is 0x4e and DeleteMultipleContactConfirmation is 0x4b.
         * Calling code picks one from its selection count, and nothing here picks automatically.
         */
        public static final int DeleteAllEventConfirmation = 0x7f120046;
        public static final int DeleteBlockedContactHeader = 0x7f120047;
        public static final int DeleteBlockedEventHeader = 0x7f120048;
        public static final int DeleteBlockedEventsHeader = 0x7f120049;
        public static final int DeleteMultipleContactBlockedEventsConfirmation = 0x7f12004a;
        public static final int DeleteMultipleContactConfirmation = 0x7f12004b;
        public static final int DeleteMultipleEventConfirmation = 0x7f12004c;
        public static final int DeleteSingleContactBlockedEventsConfirmation = 0x7f12004d;
        public static final int DeleteSingleContactConfirmation = 0x7f12004e;
        /**
         * DeletingProgressMessage at 0x4f holds a progress text ID. Like every field, it is only a
         * key, and what the text says lives in the resources.
         */
        public static final int DeletingProgressMessage = 0x7f12004f;
        public static final int DeviceAdminExplanation = 0x7f120050;
        public static final int DeviceAdministrator = 0x7f120051;
        public static final int DeviceUnlinkedApplicationReset = 0x7f120052;
        public static final int DialDescription = 0x7f120053;
        public static final int Disable = 0x7f120054;
        public static final int DrDescription = 0x7f120055;
        /**
         * Eula breaks the value order. It is 0x7f12005f (95) but sits between DrDescription at
         * 0x55 (85) and EditBlockedContact at 0x56 (86). Searching this list as if it were sorted
         * by value would miss it, and 0x5f falls in the gap between ErrorTitleNoGoogleAccount at
         * 0x5e and Events at 0x60.
         */
        public static final int Eula = 0x7f12005f;
        /**
         * The count resumes at 0x56 right after DrDescription's 0x55. The ascending run from
         * EditBlockedContact to ErrorTitleNoGoogleAccount fills 0x56 to 0x5e without Eula's 0x5f.
         */
        public static final int EditBlockedContact = 0x7f120056;
        public static final int EicarDescription = 0x7f120057;
        public static final int EmergencyCall = 0x7f120058;
        public static final int Enable = 0x7f120059;
        public static final int Ended = 0x7f12005a;
        public static final int EnterContactDetails = 0x7f12005b;
        public static final int ErrorContactingApplicationServer = 0x7f12005c;
        public static final int ErrorOccuredWhileContactingApplicationServerError = 0x7f12005d;
        public static final int ErrorTitleNoGoogleAccount = 0x7f12005e;
        /**
         * Events at 0x60 follows ErrorTitleNoGoogleAccount at 0x5e. The skipped 0x5f is the Eula
         * value declared above, so no value goes missing here.
         */
        public static final int Events = 0x7f120060;
        public static final int ExpDescription = 0x7f120061;
        public static final int FileCheckFailed = 0x7f120062;
        public static final int FileDeleteConfirmation = 0x7f120063;
        public static final int FileDeleteFailed = 0x7f120064;
        public static final int FilterOption = 0x7f120065;
        public static final int FilterOptionAll = 0x7f120066;
        public static final int FilterOptionNew = 0x7f120067;
        public static final int FilterOptionToday = 0x7f120068;
        /**
         * FixNow is an action label, unlike the Description and Header entries around it. Its ID
         * is 0x69.
         */
        public static final int FixNow = 0x7f120069;
        public static final int Gallery = 0x7f12006a;
        public static final int GoToUninstallation = 0x7f12006b;
        public static final int GoogleAccountBadPassword = 0x7f12006c;
        public static final int GotIt = 0x7f12006d;
        public static final int GreaterThan = 0x7f12006e;
        public static final int Help = 0x7f12006f;
        public static final int HtmlDescription = 0x7f120070;
        public static final int JavaDescription = 0x7f120071;
        public static final int JsDescription = 0x7f120072;
        /**
         * LanguageCode and LanguageCodeAUC are two separate string resources, 0x73 and 0x74.
         * Because they are strings, their contents can differ per resource configuration like any
         * other text, and calling code reads whichever one it names.
         */
        public static final int LanguageCode = 0x7f120073;
        public static final int LanguageCodeAUC = 0x7f120074;
        public static final int LinuxDescription = 0x7f120075;
        public static final int Loading = 0x7f120076;
        public static final int LoginToApplicationServer = 0x7f120077;
        public static final int MacOsDescription = 0x7f120078;
        public static final int MakeScream = 0x7f120079;
        /**
         * MaxUnlockAttemptFailed only names a message. Any attempt limit is enforced by code
         * outside this class.
         */
        public static final int MaxUnlockAttemptFailed = 0x7f12007a;
        /**
         * MyProfile here and myProfile further down are different fields, because Java names are
         * case-sensitive. Their IDs are 0x7f12007b and 0x7f1203b9, so a one-letter slip in a
         * caller silently loads the other text rather than failing to compile.
         */
        public static final int MyProfile = 0x7f12007b;
        public static final int Name = 0x7f12007c;
        public static final int NetworkConnectionNotFound = 0x7f12007d;
        public static final int Next = 0x7f12007e;
        /**
         * NextVDFCheck and VirusDefinitionFile are upper-case relatives of the lower-case
         * vdfupdate group near the end of the class. Each set has its own IDs.
         */
        public static final int NextVDFCheck = 0x7f12007f;
        public static final int No = 0x7f120080;
        public static final int NoGoogleAccountFound = 0x7f120081;
        public static final int NoNetworkAvailable = 0x7f120082;
        public static final int NoOfBlacklisted = 0x7f120083;
        public static final int NoProblemDetected = 0x7f120084;
        /**
         * NoProblemDetectedNotification and NoProblemsDetectedNotification differ by one letter
         * and hold 0x85 and 0x86. They are separate entries, so changing one resource's text
         * leaves the other as it was.
         */
        public static final int NoProblemDetectedNotification = 0x7f120085;
        public static final int NoProblemsDetectedNotification = 0x7f120086;
        /**
         * OK, Off and On are capitalized entries distinct from lower-case ones such as
         * v7_preference_off and v7_preference_on. They resolve to different IDs and may carry
         * different text.
         */
        public static final int OK = 0x7f120087;
        public static final int Off = 0x7f120088;
        public static final int On = 0x7f120089;
        public static final int PdfDescription = 0x7f12008a;
        public static final int PfsDescription = 0x7f12008b;
        public static final int PhishDescription = 0x7f12008c;
        public static final int PhoneNumber = 0x7f12008d;
        public static final int PleaseEnableNetwork = 0x7f12008e;
        /**
         * Premium and the PremiumTeaser entries run from 0x8f to 0x96. Each teaser has a Header
         * and a Description. For example, PremiumTeaserVDFHeader is 0x96 and
         * PremiumTeaserVDFDescription is 0x95, declared in that order.
         */
        public static final int Premium = 0x7f12008f;
        public static final int PremiumSupportDetailsButtonLabel = 0x7f120090;
        public static final int PremiumTeaserSecureBrowsingDescription = 0x7f120091;
        public static final int PremiumTeaserSecureBrowsingHeader = 0x7f120092;
        public static final int PremiumTeaserSupportDescription = 0x7f120093;
        public static final int PremiumTeaserSupportHeader = 0x7f120094;
        public static final int PremiumTeaserVDFDescription = 0x7f120095;
        public static final int PremiumTeaserVDFHeader = 0x7f120096;
        public static final int Previous = 0x7f120097;
        public static final int Problem = 0x7f120098;
        public static final int ProblemDetected = 0x7f120099;
        public static final int ProblemsDetected = 0x7f12009a;
        public static final int PuaDescription = 0x7f12009b;
        public static final int QueryingInformationFromServer = 0x7f12009c;
        /**
         * RKitDescription continues the threat description family. Its value 0x9d places it
         * alphabetically among the R entries, not next to the other Description entries.
         */
        public static final int RKitDescription = 0x7f12009d;
        public static final int ReadEulaHere = 0x7f12009e;
        public static final int Refresh = 0x7f12009f;
        public static final int RegisteringToApplicationServer = 0x7f1200a0;
        public static final int ResetToOriginalState = 0x7f1200a1;
        /**
         * The ResolveAll title, message and progress entries are three IDs, 0xa3, 0xa2 and 0xa4. A
         * confirmation flow that shows a dialog and then progress text needs all three.
         */
        public static final int ResolveAllConfirmationDialogMessage = 0x7f1200a2;
        public static final int ResolveAllConfirmationDialogTitle = 0x7f1200a3;
        public static final int ResolveAllProgress = 0x7f1200a4;
        public static final int SafeApp = 0x7f1200a5;
        public static final int Save = 0x7f1200a6;
        public static final int SaveAndProceed = 0x7f1200a7;
        /**
         * ScanFinished, ScannedApps, ScannedAppsCount and ScannedFiles are plain string IDs. Any
         * placeholders in their text are filled by the caller's format arguments, not by this
         * class.
         */
        public static final int ScanFinished = 0x7f1200a8;
        public static final int ScannedApps = 0x7f1200a9;
        public static final int ScannedAppsCount = 0x7f1200aa;
        public static final int ScannedFiles = 0x7f1200ab;
        public static final int Scanning = 0x7f1200ac;
        public static final int ScanningApp = 0x7f1200ad;
        public static final int ScanningStatus = 0x7f1200ae;
        /**
         * The scream detail entries run from 0xaf to 0xb3. ScreamWillLast20Seconds is only a name
         * for a text: any real duration is set by code elsewhere, and changing that timing does
         * not update this string.
         */
        public static final int ScreamDetailDesc = 0x7f1200af;
        public static final int ScreamDetailHeader = 0x7f1200b0;
        public static final int ScreamDetailTitle = 0x7f1200b1;
        public static final int ScreamHeader = 0x7f1200b2;
        public static final int ScreamWillLast20Seconds = 0x7f1200b3;
        public static final int SelectAll = 0x7f1200b4;
        public static final int Settings = 0x7f1200b5;
        public static final int Sms = 0x7f1200b6;
        public static final int Smss = 0x7f1200b7;
        public static final int SprDescription = 0x7f1200b8;
        public static final int SpywareDescription = 0x7f1200b9;
        /**
         * StartScan, StopScan and StopScream are action labels at 0xba, 0xbb and 0xbc. A toggle
         * button that swaps its label needs both scan IDs.
         */
        public static final int StartScan = 0x7f1200ba;
        public static final int StopScan = 0x7f1200bb;
        public static final int StopScream = 0x7f1200bc;
        public static final int SupportDetails = 0x7f1200bd;
        public static final int SwfDescription = 0x7f1200be;
        public static final int ThirdPartyLicense = 0x7f1200bf;
        /**
         * The ThreatCategories option entries for adware, PUA and riskware, plus the reset button
         * and the title, span 0xc0 to 0xc4.
         */
        public static final int ThreatCategoriesAdwareOption = 0x7f1200c0;
        public static final int ThreatCategoriesPuaOption = 0x7f1200c1;
        public static final int ThreatCategoriesResetBtn = 0x7f1200c2;
        public static final int ThreatCategoriesRiskWareOption = 0x7f1200c3;
        public static final int ThreatCategoriesSettingTitle = 0x7f1200c4;
        public static final int TooManyC2DMApplications = 0x7f1200c5;
        public static final int TrDescription = 0x7f1200c6;
        /**
         * URLBrariliaDomain and the URLPath entries hold URL parts as string resources. Code reads
         * them through the same getString lookup as screen text, and any joining of domain and
         * path happens in the caller.
         */
        public static final int URLBrariliaDomain = 0x7f1200c7;
        public static final int URLPathEula = 0x7f1200c8;
        public static final int URLPathPing = 0x7f1200c9;
        public static final int URLPathRecover = 0x7f1200ca;
        public static final int Uninstall = 0x7f1200cb;
        public static final int Uninstallation = 0x7f1200cc;
        public static final int UninstallationDeviceAdminInstructionDeviceAdminOff = 0x7f1200cd;
        public static final int UninstallationDeviceAdminInstructionDeviceAdminOn = 0x7f1200ce;
        public static final int UninstallationInstruction = 0x7f1200cf;
        public static final int UninstallationLandingInstruction = 0x7f1200d0;
        public static final int UninstallationLandingTitle = 0x7f1200d1;
        public static final int UninstallationMainText = 0x7f1200d2;
        public static final int UnknownC2DMError = 0x7f1200d3;
        public static final int Update = 0x7f1200d4;
        public static final int UpdatingToGcm = 0x7f1200d5;
        public static final int Upgrade = 0x7f1200d6;
        /**
         * UrlFormatter is an ordinary string ID like its neighbours. How its text is applied to
         * URL parts is up to the calling code.
         */
        public static final int UrlFormatter = 0x7f1200d7;
        public static final int VbsDescription = 0x7f1200d8;
        public static final int VersionBuild = 0x7f1200d9;
        public static final int VersionLabel = 0x7f1200da;
        public static final int ViewScannedApps = 0x7f1200db;
        public static final int VirusDefinitionFile = 0x7f1200dc;
        /**
         * W32Description, W64Description, W97MDescription and X97MDescription keep the
         * alphabetical run going. Their values 0xdd, 0xde, 0xdf and 0xeb grow with their position.
         */
        public static final int W32Description = 0x7f1200dd;
        public static final int W64Description = 0x7f1200de;
        public static final int W97MDescription = 0x7f1200df;
        /**
         * The welcome pages pair WelcomeHeader1 to 3 with WelcomeInfo1 to 3, at 0xe0 to 0xe5. A
         * paging screen that uses an index has to map index 1 to WelcomeHeader1 and WelcomeInfo1
         * itself, since no array of these IDs exists here.
         */
        public static final int WelcomeHeader1 = 0x7f1200e0;
        public static final int WelcomeHeader2 = 0x7f1200e1;
        public static final int WelcomeHeader3 = 0x7f1200e2;
        public static final int WelcomeInfo1 = 0x7f1200e3;
        public static final int WelcomeInfo2 = 0x7f1200e4;
        public static final int WelcomeInfo3 = 0x7f1200e5;
        public static final int WelcomeLocateHeader = 0x7f1200e6;
        public static final int WhoBlackListedDetail = 0x7f1200e7;
        public static final int WhoBlacklisted = 0x7f1200e8;
        public static final int WhoBlacklistedTitle = 0x7f1200e9;
        public static final int WormDescription = 0x7f1200ea;
        public static final int X97MDescription = 0x7f1200eb;
        /**
         * Yes at 0x7f1200ec is the last capitalized entry. The lower-case names start at the next
         * value, so the upper-case group fills 0x000 to 0x0ec with no holes.
         */
        public static final int Yes = 0x7f1200ec;
        /**
         * The abc_ group covers action bar, menu shortcut and search view labels. Its IDs share
         * the 0x7f12 range with the app's own entries, and code resolves them the same way.
         */
        public static final int abc_action_bar_home_description = 0x7f1200ed;
        public static final int abc_action_bar_up_description = 0x7f1200ee;
        public static final int abc_action_menu_overflow_description = 0x7f1200ef;
        public static final int abc_action_mode_done = 0x7f1200f0;
        public static final int abc_activity_chooser_view_see_all = 0x7f1200f1;
        public static final int abc_activitychooserview_choose_application = 0x7f1200f2;
        public static final int abc_capital_off = 0x7f1200f3;
        public static final int abc_capital_on = 0x7f1200f4;
        /**
         * The abc_menu shortcut labels, for alt, ctrl, delete, enter, function, meta, shift, space
         * and sym, run in one step from 0xf5 to 0xfd.
         */
        public static final int abc_menu_alt_shortcut_label = 0x7f1200f5;
        public static final int abc_menu_ctrl_shortcut_label = 0x7f1200f6;
        public static final int abc_menu_delete_shortcut_label = 0x7f1200f7;
        public static final int abc_menu_enter_shortcut_label = 0x7f1200f8;
        public static final int abc_menu_function_shortcut_label = 0x7f1200f9;
        public static final int abc_menu_meta_shortcut_label = 0x7f1200fa;
        public static final int abc_menu_shift_shortcut_label = 0x7f1200fb;
        public static final int abc_menu_space_shortcut_label = 0x7f1200fc;
        public static final int abc_menu_sym_shortcut_label = 0x7f1200fd;
        public static final int abc_prepend_shortcut_label = 0x7f1200fe;
        public static final int abc_search_hint = 0x7f1200ff;
        public static final int abc_searchview_description_clear = 0x7f120100;
        public static final int abc_searchview_description_query = 0x7f120101;
        public static final int abc_searchview_description_search = 0x7f120102;
        public static final int abc_searchview_description_submit = 0x7f120103;
        public static final int abc_searchview_description_voice = 0x7f120104;
        public static final int abc_shareactionprovider_share_with = 0x7f120105;
        public static final int abc_shareactionprovider_share_with_application = 0x7f120106;
        /**
         * Last value of the dense run, 0x7f120107. The next field, account_login, jumps to
         * 0x7f120111, so the nine values 0x108 to 0x110 belong to no field in this class.
         */
        public static final int abc_toolbar_collapse_description = 0x7f120107;
        /**
         * account_login and account_register start the lower-case section after the gap. From here
         * on, values climb with frequent holes, so neighbouring fields are not one apart.
         */
        public static final int account_login = 0x7f120111;
        public static final int account_register = 0x7f120112;
        /**
         * and and or, at 0x126 and 0x413, are connector words kept as their own resources. Code
         * assembling a sentence from pieces must fetch each piece separately.
         */
        public static final int and = 0x7f120126;
        public static final int androidx_startup = 0x7f120127;
        /**
         * The anti_theft and antitheft prefixes are different names. anti_theft_title at 0x12a and
         * antitheft_lock at 0x12b are adjacent only because of sort order.
         */
        public static final int anti_theft_not_active = 0x7f120128;
        public static final int anti_theft_summary = 0x7f120129;
        public static final int anti_theft_title = 0x7f12012a;
        public static final int antitheft_lock = 0x7f12012b;
        public static final int antitheft_lock_details = 0x7f12012c;
        public static final int antitheft_lock_my_device = 0x7f12012d;
        public static final int antitheft_wipe = 0x7f12012e;
        public static final int antitheft_wipe_details = 0x7f12012f;
        public static final int antitheft_wipe_my_data = 0x7f120130;
        public static final int antivirus_settings = 0x7f120131;
        /**
         * app_list_screen_header_desc at 0x135 follows antivirus_settings at 0x131, leaving three
         * values, 0x132 to 0x134, with no field here.
         */
        public static final int app_list_screen_header_desc = 0x7f120135;
        public static final int app_list_screen_header_scanning = 0x7f120136;
        public static final int app_list_screen_header_settings = 0x7f120137;
        public static final int app_list_screen_header_title = 0x7f120138;
        public static final int app_list_screen_status_disabled = 0x7f120139;
        public static final int app_list_screen_status_enabled = 0x7f12013a;
        /**
         * app_name is an ordinary string ID in this table. Nothing in this class ties it to other
         * entries that mention the app.
         */
        public static final int app_name = 0x7f12013b;
        public static final int appbar_scrolling_view_behavior = 0x7f12013c;
        public static final int application_login_failed = 0x7f12013f;
        /**
         * The applock_screen entries and applock_summary and applock_title run from 0x140 to
         * 0x146. The next field, av_main_screen_result_item_desc, jumps to 0x168, a gap of 33
         * values.
         */
        public static final int applock_screen_link_forgot_pin = 0x7f120140;
        public static final int applock_screen_link_recovery_pass = 0x7f120141;
        public static final int applock_screen_title_enter_pin = 0x7f120142;
        public static final int applock_screen_title_forgot_pin = 0x7f120143;
        public static final int applock_screen_wrong_pin = 0x7f120144;
        public static final int applock_summary = 0x7f120145;
        public static final int applock_title = 0x7f120146;
        public static final int av_main_screen_result_item_desc = 0x7f120168;
        public static final int av_main_screen_result_item_title = 0x7f120169;
        public static final int av_main_screen_result_item_toast = 0x7f12016a;
        /**
         * The av_ dialog entries pair title and desc for the PUA/adware and riskware activation
         * dialogs, at 0x16b to 0x16e. A dialog needs both IDs of its pair.
         */
        public static final int av_pua_adware_activated_dialog_desc = 0x7f12016b;
        public static final int av_pua_adware_activated_dialog_title = 0x7f12016c;
        public static final int av_risk_ware_activated_dialog_desc = 0x7f12016d;
        public static final int av_risk_ware_activated_dialog_title = 0x7f12016e;
        public static final int av_scan_results = 0x7f12016f;
        public static final int av_settings_title = 0x7f120170;
        public static final int av_settings_warning = 0x7f120171;
        public static final int av_untrust_item_dialog_desc = 0x7f120172;
        /**
         * brarilia_support_url at 0x175 and support_url at 0x588 are separate entries that may
         * hold different text. A caller opening a support link must choose one by name.
         */
        public static final int brarilia_support_url = 0x7f120175;
        /**
         * The backend_ messages cover password complexity, unknown errors and validation progress,
         * at 0x178 to 0x17a. They sit apart from the web_error group near the end.
         */
        public static final int backend_password_complexity_too_low = 0x7f120178;
        public static final int backend_unknown_error = 0x7f120179;
        public static final int backend_validating_with_server = 0x7f12017a;
        public static final int blacklist_description_alternate = 0x7f120180;
        public static final int blacklist_description_detailed = 0x7f120181;
        public static final int block_page_proceed = 0x7f120182;
        public static final int block_private_caller = 0x7f120183;
        public static final int block_unknown_numbers = 0x7f120184;
        /**
         * bottom_sheet_behavior at 0x185 is followed by change_pin_screen_title at 0x1a9, so 35
         * values in between have no field in this class.
         */
        public static final int bottom_sheet_behavior = 0x7f120185;
        public static final int change_pin_screen_title = 0x7f1201a9;
        public static final int change_recovery_pass_screen_title = 0x7f1201aa;
        /**
         * character_counter_content_description and character_counter_pattern hold 0x1ac and
         * 0x1ae, skipping 0x1ad.
         */
        public static final int character_counter_content_description = 0x7f1201ac;
        public static final int character_counter_pattern = 0x7f1201ae;
        /**
         * The com_facebook_ prefixed entries run from 0x1ca to 0x1e0 in steps of one. They cover
         * login view, share, send and smart device texts.
         */
        public static final int com_facebook_device_auth_instructions = 0x7f1201ca;
        public static final int com_facebook_image_download_unknown_error = 0x7f1201cb;
        public static final int com_facebook_internet_permission_error_message = 0x7f1201cc;
        public static final int com_facebook_internet_permission_error_title = 0x7f1201cd;
        public static final int com_facebook_like_button_liked = 0x7f1201ce;
        public static final int com_facebook_like_button_not_liked = 0x7f1201cf;
        public static final int com_facebook_loading = 0x7f1201d0;
        public static final int com_facebook_loginview_cancel_action = 0x7f1201d1;
        public static final int com_facebook_loginview_log_in_button = 0x7f1201d2;
        public static final int com_facebook_loginview_log_in_button_continue = 0x7f1201d3;
        public static final int com_facebook_loginview_log_in_button_long = 0x7f1201d4;
        public static final int com_facebook_loginview_log_out_action = 0x7f1201d5;
        public static final int com_facebook_loginview_log_out_button = 0x7f1201d6;
        public static final int com_facebook_loginview_logged_in_as = 0x7f1201d7;
        public static final int com_facebook_loginview_logged_in_using_facebook = 0x7f1201d8;
        public static final int com_facebook_send_button_text = 0x7f1201d9;
        public static final int com_facebook_share_button_text = 0x7f1201da;
        public static final int com_facebook_smart_device_instructions = 0x7f1201db;
        public static final int com_facebook_smart_device_instructions_or = 0x7f1201dc;
        public static final int com_facebook_smart_login_confirmation_cancel = 0x7f1201dd;
        public static final int com_facebook_smart_login_confirmation_continue_as = 0x7f1201de;
        public static final int com_facebook_smart_login_confirmation_title = 0x7f1201df;
        public static final int com_facebook_tooltip_default = 0x7f1201e0;
        /**
         * The three com_mixpanel_android_ entries sit at 0x1e1 to 0x1e3, right after the
         * com_facebook_ block.
         */
        public static final int com_mixpanel_android_close = 0x7f1201e1;
        public static final int com_mixpanel_android_done = 0x7f1201e2;
        public static final int com_mixpanel_android_notification_image = 0x7f1201e3;
        /**
         * The common_google_play_services_ entries cover enable, install and update buttons, texts
         * and titles, at 0x1e4 to 0x1f2. Each state has its own button, text and title IDs, so a
         * caller showing one state reads the three matching fields.
         */
        public static final int common_google_play_services_enable_button = 0x7f1201e4;
        public static final int common_google_play_services_enable_text = 0x7f1201e5;
        public static final int common_google_play_services_enable_title = 0x7f1201e6;
        public static final int common_google_play_services_install_button = 0x7f1201e7;
        public static final int common_google_play_services_install_text = 0x7f1201e8;
        public static final int common_google_play_services_install_title = 0x7f1201e9;
        public static final int common_google_play_services_notification_channel_name = 0x7f1201ea;
        public static final int common_google_play_services_notification_ticker = 0x7f1201eb;
        public static final int common_google_play_services_unknown_issue = 0x7f1201ec;
        public static final int common_google_play_services_unsupported_text = 0x7f1201ed;
        public static final int common_google_play_services_update_button = 0x7f1201ee;
        public static final int common_google_play_services_update_text = 0x7f1201ef;
        public static final int common_google_play_services_update_title = 0x7f1201f0;
        public static final int common_google_play_services_updating_text = 0x7f1201f1;
        public static final int common_google_play_services_wear_update_text = 0x7f1201f2;
        public static final int common_open_on_phone = 0x7f1201f3;
        public static final int common_signin_button_text = 0x7f1201f4;
        public static final int common_signin_button_text_long = 0x7f1201f5;
        /**
         * The confirm_ screen titles and mismatch messages, for PIN and recovery password, run
         * from 0x1f7 to 0x201. The setup_pin and setup_recovery_pass groups further down are
         * separate IDs.
         */
        public static final int confirm_change_pin_screen_title = 0x7f1201f7;
        public static final int confirm_change_recovery_pass_screen_title = 0x7f1201f8;
        public static final int confirm_setup_pass_screen_pass_mismatch = 0x7f1201fe;
        public static final int confirm_setup_pass_screen_title = 0x7f1201ff;
        public static final int confirm_setup_pin_screen_pin_mismatch = 0x7f120200;
        public static final int confirm_setup_pin_screen_title = 0x7f120201;
        public static final int connect_with = 0x7f120202;
        public static final int connecting_with_facebook = 0x7f120204;
        public static final int connecting_with_google = 0x7f120205;
        public static final int continue_without_ads_btn = 0x7f120208;
        public static final int copy = 0x7f12020d;
        public static final int create_account = 0x7f120213;
        public static final int crop_new_photo = 0x7f120217;
        /**
         * The dashboard_ entries span 0x21c to 0x235 and include registered and unregistered
         * variants for applock. A caller picks the variant from its own user state.
         */
        public static final int dashboard_action_required = 0x7f12021c;
        public static final int dashboard_antitheft = 0x7f12021d;
        public static final int dashboard_antitheft_desc = 0x7f12021e;
        public static final int dashboard_applock = 0x7f12021f;
        public static final int dashboard_applock_desc_registered_user = 0x7f120220;
        public static final int dashboard_applock_desc_unregistered_user = 0x7f120221;
        public static final int dashboard_idsafeguard = 0x7f120222;
        public static final int dashboard_idsafeguard_desc_error = 0x7f120223;
        /**
         * Singular and plural forms are separate string resources, not one Android plurals
         * resource. For example, dashboard_idsafeguard_plural_breach_detected is 0x224 and the
         * singular is 0x226. A caller with a count of 1 must pick the singular ID itself, and
         * getQuantityString cannot be used with these IDs.
         */
        public static final int dashboard_idsafeguard_plural_breach_detected = 0x7f120224;
        public static final int dashboard_idsafeguard_plural_contact_scanned = 0x7f120225;
        public static final int dashboard_idsafeguard_singular_breach_detected = 0x7f120226;
        public static final int dashboard_idsafeguard_singular_contact_scanned = 0x7f120227;
        public static final int dashboard_menu_rate_app = 0x7f120228;
        public static final int dashboard_optimizer = 0x7f120229;
        public static final int dashboard_optimizer_installed_description = 0x7f12022a;
        public static final int dashboard_optimizer_not_installed_description = 0x7f12022b;
        public static final int dashboard_protected = 0x7f12022c;
        public static final int dashboard_safesearch = 0x7f12022d;
        public static final int dashboard_safesearch_add_widget_desc = 0x7f12022e;
        public static final int dashboard_safesearch_desc = 0x7f12022f;
        /**
         * The secure browsing dashboard texts come in off, on and upgrade variants at 0x230 to
         * 0x232. dashboard_securebrowsing at 0x233 is a separate label.
         */
        public static final int dashboard_secure_browsing_off = 0x7f120230;
        public static final int dashboard_secure_browsing_on = 0x7f120231;
        public static final int dashboard_secure_browsing_upgrade = 0x7f120232;
        public static final int dashboard_securebrowsing = 0x7f120233;
        public static final int dashboard_settings_dev_admin_disabled = 0x7f120234;
        public static final int dashboard_upgrade_to_pro_desc = 0x7f120235;
        public static final int do_not_show_again = 0x7f120253;
        public static final int drawer_restore = 0x7f120255;
        public static final int drawer_share_desc = 0x7f120256;
        /**
         * The enable_usage_access entries give a dialog three IDs, button, description and title,
         * and a notification two, content and title, at 0x26b to 0x26f.
         */
        public static final int enable_usage_access_dialog_button = 0x7f12026b;
        public static final int enable_usage_access_dialog_desc = 0x7f12026c;
        public static final int enable_usage_access_dialog_title = 0x7f12026d;
        public static final int enable_usage_access_notification_content = 0x7f12026e;
        public static final int enable_usage_access_notification_title = 0x7f12026f;
        public static final int eula_agreement = 0x7f120282;
        public static final int expand_button_title = 0x7f120285;
        public static final int fab_transformation_scrim_behavior = 0x7f120288;
        public static final int fab_transformation_sheet_behavior = 0x7f120289;
        public static final int facebook = 0x7f12028a;
        public static final int fbc_request_error = 0x7f12028d;
        public static final int feature_locked_description = 0x7f12028f;
        public static final int firstName = 0x7f12029e;
        public static final int fragment_brarilia_apps_title = 0x7f1202a1;
        /**
         * The ftu_ entries run from 0x2a3 to 0x2b7 with a hole at 0x2a4 and 0x2a5. The VDF-related
         * ones, ftu_downloading_vdf, ftu_getting_latest_vdf, ftu_update_vdf_error and the two
         * ftu_vdf_update_incomplete entries, are separate from the vdfupdate group.
         */
        public static final int ftu_at_desc = 0x7f1202a3;
        public static final int ftu_dashboard_antivirus_desc = 0x7f1202a6;
        public static final int ftu_downloading_vdf = 0x7f1202a7;
        public static final int ftu_getting_latest_vdf = 0x7f1202a8;
        public static final int ftu_is_desc = 0x7f1202a9;
        public static final int ftu_log_in_desc = 0x7f1202aa;
        public static final int ftu_resume_scan = 0x7f1202ab;
        public static final int ftu_sb_desc = 0x7f1202ac;
        public static final int ftu_sign_in_msg = 0x7f1202ad;
        public static final int ftu_sign_in_title = 0x7f1202ae;
        public static final int ftu_sign_later = 0x7f1202af;
        public static final int ftu_sign_up_desc = 0x7f1202b0;
        public static final int ftu_skip_tour = 0x7f1202b1;
        public static final int ftu_update_vdf_error = 0x7f1202b2;
        public static final int ftu_vdf_update_incomplete = 0x7f1202b3;
        public static final int ftu_vdf_update_incomplete_message = 0x7f1202b4;
        public static final int ftu_welcome = 0x7f1202b5;
        public static final int ftu_welcome_desc = 0x7f1202b6;
        public static final int ftu_your_name = 0x7f1202b7;
        /**
         * gcm_fallback_notification_channel_label at 0x2ba is one string ID among the notification
         * texts.
         */
        public static final int gcm_fallback_notification_channel_label = 0x7f1202ba;
        public static final int gdpr_new_notice = 0x7f1202bb;
        public static final int generic_ads_action = 0x7f1202c3;
        public static final int google = 0x7f1202cc;
        public static final int goto_settings = 0x7f1202d3;
        public static final int gpc_request_error = 0x7f1202d5;
        public static final int hide_bottom_view_on_scroll_behavior = 0x7f1202d7;
        /**
         * The iab_ entries span 0x2eb to 0x309. The iab_error entries jump from 0x2f1 to 0x2f4,
         * leaving two values without a field.
         */
        public static final int iab_account_details = 0x7f1202eb;
        public static final int iab_account_picker_instructions = 0x7f1202ec;
        public static final int iab_account_picker_title = 0x7f1202ed;
        public static final int iab_account_picker_title_gpa = 0x7f1202ee;
        public static final int iab_account_title = 0x7f1202ef;
        public static final int iab_error_inavlid_purchase_state = 0x7f1202f1;
        public static final int iab_error_purchase_not_valid = 0x7f1202f4;
        public static final int iab_error_transaction_assigned = 0x7f1202f5;
        public static final int iab_error_try_again_later = 0x7f1202f6;
        /**
         * The iab_landing entries pair titles with details for secure browsing, superior
         * protection and tech support. Each pair is two IDs, and the upgrade_iab and upgrade_web
         * entries give separate action labels.
         */
        public static final int iab_landing_login_to_premium = 0x7f1202f7;
        public static final int iab_landing_only = 0x7f1202f8;
        public static final int iab_landing_otc_activation = 0x7f1202f9;
        public static final int iab_landing_secure_browsing_details = 0x7f1202fa;
        public static final int iab_landing_secure_browsing_title = 0x7f1202fb;
        public static final int iab_landing_superior_protection_details = 0x7f1202fc;
        public static final int iab_landing_superior_protection_title = 0x7f1202fd;
        public static final int iab_landing_tech_support_details = 0x7f1202fe;
        public static final int iab_landing_tech_support_title = 0x7f1202ff;
        public static final int iab_landing_title = 0x7f120300;
        public static final int iab_landing_upgrade_iab = 0x7f120301;
        public static final int iab_landing_upgrade_web = 0x7f120302;
        public static final int iab_restore_purchase_detail = 0x7f120303;
        public static final int iab_restore_purchase_title = 0x7f120304;
        public static final int iab_welcome_action = 0x7f120305;
        public static final int iab_welcome_days_left = 0x7f120306;
        public static final int iab_welcome_details_after_login = 0x7f120307;
        public static final int iab_welcome_details_after_purchase = 0x7f120308;
        public static final int iab_welcome_title = 0x7f120309;
        /**
         * The id_safeguard_ entries run from 0x30b to 0x336 in steps of one. Several come in safe
         * and unsafe variants, such as id_safeguard_acc_info_desc_safe and
         * id_safeguard_acc_info_desc_unsafe, and the caller picks one per scan result.
         */
        public static final int id_safeguard_acc_info_desc_safe = 0x7f12030b;
        public static final int id_safeguard_acc_info_desc_unsafe = 0x7f12030c;
        public static final int id_safeguard_acc_info_title = 0x7f12030d;
        public static final int id_safeguard_breach_subtitle = 0x7f12030e;
        public static final int id_safeguard_breach_title = 0x7f12030f;
        public static final int id_safeguard_contact_dismiss_all = 0x7f120310;
        public static final int id_safeguard_contact_header_safe_desc = 0x7f120311;
        public static final int id_safeguard_contact_header_safe_title = 0x7f120312;
        public static final int id_safeguard_contact_header_unsafe_desc = 0x7f120313;
        /**
         * Title and list-item texts again split into _plural and _singular IDs, 0x314 and 0x315,
         * then 0x316 and 0x317. Choosing by count is left to the caller.
         */
        public static final int id_safeguard_contact_header_unsafe_title_plural = 0x7f120314;
        public static final int id_safeguard_contact_header_unsafe_title_singular = 0x7f120315;
        public static final int id_safeguard_contact_list_item_desc_plural = 0x7f120316;
        public static final int id_safeguard_contact_list_item_desc_singular = 0x7f120317;
        public static final int id_safeguard_contact_title = 0x7f120318;
        public static final int id_safeguard_contacts = 0x7f120319;
        public static final int id_safeguard_contacts_label = 0x7f12031a;
        public static final int id_safeguard_contacts_selected_label = 0x7f12031b;
        public static final int id_safeguard_desc = 0x7f12031c;
        public static final int id_safeguard_done_btn = 0x7f12031d;
        public static final int id_safeguard_email = 0x7f12031e;
        public static final int id_safeguard_email_address_edit_text_hint = 0x7f12031f;
        public static final int id_safeguard_email_desc = 0x7f120320;
        public static final int id_safeguard_email_desc_error = 0x7f120321;
        /**
         * Email results have three entries, for multiple threats, no threats and one threat, at
         * 0x322 to 0x324. A count of 0, 1 or more maps to no_threats, one_threats or
         * multiple_threats in calling code.
         */
        public static final int id_safeguard_email_multiple_threats = 0x7f120322;
        public static final int id_safeguard_email_no_threats = 0x7f120323;
        public static final int id_safeguard_email_one_threats = 0x7f120324;
        public static final int id_safeguard_email_title = 0x7f120325;
        public static final int id_safeguard_ftu_desc = 0x7f120326;
        public static final int id_safeguard_ftu_title = 0x7f120327;
        public static final int id_safeguard_invalid_email_address_format = 0x7f120328;
        public static final int id_safeguard_menu_breached_companies = 0x7f120329;
        public static final int id_safeguard_menu_information = 0x7f12032a;
        public static final int id_safeguard_menu_scan_information = 0x7f12032b;
        /**
         * id_safeguard_plural_breach_detected at 0x32c differs from
         * dashboard_idsafeguard_plural_breach_detected at 0x224. The two resources can carry
         * different text.
         */
        public static final int id_safeguard_plural_breach_detected = 0x7f12032c;
        public static final int id_safeguard_plural_contact_scanned = 0x7f12032d;
        public static final int id_safeguard_recent_breach_desc = 0x7f12032e;
        public static final int id_safeguard_recent_breach_title = 0x7f12032f;
        public static final int id_safeguard_scan_btn = 0x7f120330;
        public static final int id_safeguard_scanning_status = 0x7f120331;
        public static final int id_safeguard_select_all_contacts_label = 0x7f120332;
        public static final int id_safeguard_select_emails_desc = 0x7f120333;
        public static final int id_safeguard_singular_breach_detected = 0x7f120334;
        public static final int id_safeguard_singular_contact_scanned = 0x7f120335;
        public static final int id_safeguard_title = 0x7f120336;
        public static final int identity_guard_not_active = 0x7f120337;
        public static final int identity_safe_guard_summary = 0x7f120338;
        public static final int identity_safe_guard_title = 0x7f120339;
        public static final int ignore_warning = 0x7f12033b;
        public static final int internet_enable_network_for_vdf = 0x7f120345;
        public static final int introduction_protect_device_desc = 0x7f120346;
        public static final int introduction_protect_device_title = 0x7f120347;
        public static final int introduction_track_device_desc = 0x7f120348;
        public static final int introduction_track_device_title = 0x7f120349;
        public static final int invalid_activation_code = 0x7f12034a;
        public static final int lastName = 0x7f120351;
        public static final int lock_on_screen_off = 0x7f120362;
        /**
         * lock_out_interval_dialog_description and lock_out_interval_min sit apart from
         * lockout_interval at 0x368. The names differ by an underscore, and each is its own ID.
         */
        public static final int lock_out_interval_dialog_description = 0x7f120363;
        public static final int lock_out_interval_min = 0x7f120364;
        public static final int lock_settings = 0x7f120367;
        public static final int lockout_interval = 0x7f120368;
        /**
         * lockscreen_retries and lockscreen_retry, at 0x36a and 0x36b, are separate singular and
         * plural style entries, chosen by calling code.
         */
        public static final int lockscreen_calling_owner = 0x7f120369;
        public static final int lockscreen_retries = 0x7f12036a;
        public static final int lockscreen_retry = 0x7f12036b;
        public static final int login_to_many_tries = 0x7f12036d;
        public static final int messenger_send_button_text = 0x7f12038d;
        /**
         * minutes at 0x38e and seconds at 0x508 are unit words kept apart from any number. Code
         * forming a duration reads the unit separately.
         */
        public static final int minutes = 0x7f12038e;
        public static final int mtrl_chip_close_icon_content_description = 0x7f120397;
        /**
         * myProfile, not to be confused with MyProfile at 0x7f12007b. This one is 0x7f1203b9.
         */
        public static final int myProfile = 0x7f1203b9;
        public static final int no_browser_installed = 0x7f1203c8;
        public static final int no_threats_found = 0x7f1203d7;
        public static final int not_now = 0x7f1203db;
        public static final int not_set = 0x7f1203dc;
        public static final int notification_completed = 0x7f1203df;
        /**
         * notification_nothreat_found and notification_threat_found are separate IDs, 0x3e0 and
         * 0x3e3. Between them sit the storage mount pair.
         */
        public static final int notification_nothreat_found = 0x7f1203e0;
        public static final int notification_storage_mount_desc = 0x7f1203e1;
        public static final int notification_storage_mount_title = 0x7f1203e2;
        public static final int notification_threat_found = 0x7f1203e3;
        public static final int notification_usb_unplug_desc = 0x7f1203e4;
        public static final int notification_usb_unplug_title = 0x7f1203e5;
        public static final int nvDescription = 0x7f1203e6;
        /**
         * The oe_scan_result_ entries run from 0x3e7 to 0x407. They cover detail labels, section
         * headers, settings info and threat info for the malware, PUA/adware and riskware
         * categories, mostly as _title and _detail pairs.
         */
        public static final int oe_scan_result_details_adware_lower_case = 0x7f1203e7;
        public static final int oe_scan_result_details_detection = 0x7f1203e8;
        public static final int oe_scan_result_details_instruction = 0x7f1203e9;
        public static final int oe_scan_result_details_malware_lower_case = 0x7f1203ea;
        public static final int oe_scan_result_details_malware_title = 0x7f1203eb;
        public static final int oe_scan_result_details_pua_adware_title = 0x7f1203ec;
        public static final int oe_scan_result_details_pua_lower_case = 0x7f1203ed;
        public static final int oe_scan_result_details_remove = 0x7f1203ee;
        public static final int oe_scan_result_details_risk_ware_title = 0x7f1203ef;
        public static final int oe_scan_result_details_uninstall = 0x7f1203f0;
        public static final int oe_scan_result_issues_cleaned = 0x7f1203f1;
        public static final int oe_scan_result_issues_detected = 0x7f1203f2;
        public static final int oe_scan_result_malware_no_info = 0x7f1203f3;
        public static final int oe_scan_result_malware_settings_info = 0x7f1203f4;
        public static final int oe_scan_result_malware_threats_section = 0x7f1203f5;
        /**
         * Not-enabled section headers exist for PUA/adware at 0x3f6 and riskware at 0x3fc, but no
         * malware counterpart appears in this class.
         */
        public static final int oe_scan_result_pua_adware_not_enabled_section = 0x7f1203f6;
        public static final int oe_scan_result_pua_adware_section = 0x7f1203f7;
        public static final int oe_scan_result_pua_adware_settings_info = 0x7f1203f8;
        public static final int oe_scan_result_pua_spyware_no_info = 0x7f1203f9;
        public static final int oe_scan_result_risk_ware_no_info = 0x7f1203fa;
        public static final int oe_scan_result_risk_ware_not_enabled_section = 0x7f1203fb;
        public static final int oe_scan_result_risk_ware_section = 0x7f1203fc;
        public static final int oe_scan_result_risk_ware_settings_info = 0x7f1203fd;
        public static final int oe_scan_result_threat_info_malware_detail = 0x7f1203fe;
        public static final int oe_scan_result_threat_info_malware_title = 0x7f1203ff;
        public static final int oe_scan_result_threat_info_pua_adware_detail = 0x7f120400;
        public static final int oe_scan_result_threat_info_pua_adware_title = 0x7f120401;
        public static final int oe_scan_result_threat_info_risk_ware_detail = 0x7f120402;
        public static final int oe_scan_result_threat_info_risk_ware_title = 0x7f120403;
        public static final int oe_scan_result_trusted_apps_or_files_detail = 0x7f120404;
        public static final int oe_scan_result_trusted_apps_or_files_title = 0x7f120405;
        public static final int oe_scan_result_trusted_item_empty_msg = 0x7f120406;
        public static final int oe_scan_result_trusted_item_section = 0x7f120407;
        /**
         * on_access_notification_title at 0x40c follows oe_scan_result_trusted_item_section at
         * 0x407, skipping four values.
         */
        public static final int on_access_notification_title = 0x7f12040c;
        public static final int or = 0x7f120413;
        /**
         * The otc_ entries cover activation input, login states and unused-code notes, from 0x415
         * to 0x426. otc_unused_remaining_days is a plain string ID, and filling in a number is up
         * to the caller.
         */
        public static final int otc_activation_code_input = 0x7f120415;
        public static final int otc_activation_code_unlock = 0x7f120416;
        public static final int otc_activation_code_unlocking = 0x7f120417;
        public static final int otc_activation_login_desc = 0x7f120418;
        public static final int otc_activation_login_title = 0x7f120419;
        public static final int otc_activation_screen_desc = 0x7f12041a;
        public static final int otc_activation_screen_title = 0x7f12041b;
        public static final int otc_activation_success = 0x7f12041c;
        public static final int otc_activation_success_desc = 0x7f12041d;
        public static final int otc_enjoy_the_perks = 0x7f12041e;
        public static final int otc_login_incomplete = 0x7f12041f;
        public static final int otc_login_progress = 0x7f120420;
        public static final int otc_login_success = 0x7f120421;
        public static final int otc_login_success_invalid_otc_desc = 0x7f120422;
        public static final int otc_login_success_retry = 0x7f120423;
        public static final int otc_unused_desc = 0x7f120424;
        public static final int otc_unused_note = 0x7f120425;
        public static final int otc_unused_remaining_days = 0x7f120426;
        /**
         * otpPhoneEnding uses camel case while the other OTP entries use txt_otp_ and otp_
         * prefixes. It is a distinct ID at 0x42e.
         */
        public static final int otpPhoneEnding = 0x7f12042e;
        public static final int otp_code_requested = 0x7f12042f;
        /**
         * The password_toggle and path_password entries sit at 0x447 and from 0x44a to 0x44d. They
         * are string IDs like the rest, looked up by the same calls.
         */
        public static final int password_toggle_content_description = 0x7f120447;
        public static final int path_password_eye = 0x7f12044a;
        public static final int path_password_eye_mask_strike_through = 0x7f12044b;
        public static final int path_password_eye_mask_visible = 0x7f12044c;
        public static final int path_password_strike_through = 0x7f12044d;
        public static final int personal_description = 0x7f12044f;
        public static final int personal_summary = 0x7f120450;
        public static final int personal_title = 0x7f120451;
        public static final int personalized_ads_action = 0x7f120452;
        public static final int post_to_facebook_error_message = 0x7f120457;
        public static final int post_to_facebook_success_message = 0x7f120458;
        public static final int preference_copied = 0x7f120459;
        public static final int premium_pro = 0x7f12045a;
        /**
         * Privacy risk levels each get four entries, label, notice, short and tab, for low, medium
         * and high, 12 IDs in all. Code showing a level must name the field for both the level and
         * the slot, for example privacy_medium_risk_tab at 0x46f.
         */
        public static final int privacy_about_text = 0x7f12045e;
        public static final int privacy_by_permissions_label = 0x7f12045f;
        public static final int privacy_description = 0x7f120460;
        public static final int privacy_dialog_disable_notifications = 0x7f120461;
        public static final int privacy_good_score = 0x7f120462;
        public static final int privacy_high_risk_label = 0x7f120463;
        public static final int privacy_high_risk_notice = 0x7f120464;
        public static final int privacy_high_risk_short = 0x7f120465;
        public static final int privacy_high_risk_tab = 0x7f120466;
        public static final int privacy_low_risk_label = 0x7f120467;
        public static final int privacy_low_risk_notice = 0x7f120468;
        public static final int privacy_low_risk_short = 0x7f120469;
        public static final int privacy_low_risk_tab = 0x7f12046a;
        public static final int privacy_main_description = 0x7f12046b;
        public static final int privacy_medium_risk_label = 0x7f12046c;
        public static final int privacy_medium_risk_notice = 0x7f12046d;
        public static final int privacy_medium_risk_short = 0x7f12046e;
        public static final int privacy_medium_risk_tab = 0x7f12046f;
        public static final int privacy_notification_desc = 0x7f120470;
        public static final int privacy_notification_subtitle = 0x7f120471;
        public static final int privacy_notification_title = 0x7f120472;
        public static final int privacy_risk_score_title = 0x7f120474;
        public static final int privacy_score_bad = 0x7f120475;
        public static final int privacy_score_medium = 0x7f120476;
        public static final int privacy_settings = 0x7f120477;
        public static final int privacy_settings_on_access_scan = 0x7f120478;
        public static final int privacy_settings_show_notif = 0x7f120479;
        /**
         * privacy_share_fb_gp and privacy_share_twitter follow the same two-target pattern as the
         * share_ group further down, but with their own IDs.
         */
        public static final int privacy_share_fb_gp = 0x7f12047a;
        public static final int privacy_share_twitter = 0x7f12047b;
        public static final int privacy_title = 0x7f12047c;
        public static final int privacy_trust_button = 0x7f12047d;
        public static final int privacy_trusted_by_community = 0x7f12047e;
        public static final int privacy_trusted_by_community_title = 0x7f12047f;
        public static final int privacy_trusted_header = 0x7f120480;
        public static final int privacy_untrust_button = 0x7f120481;
        public static final int privacy_untrusted_header = 0x7f120482;
        /**
         * private_caller at 0x483 differs from block_private_caller at 0x183. One is a display
         * text and the other a setting label, each with its own resource.
         */
        public static final int private_caller = 0x7f120483;
        public static final int problem_uninstall = 0x7f120489;
        /**
         * The promo_ entries pair title and desc for each promoted item, from 0x48c to 0x497.
         * promo_install_action and promo_open_action are shared action labels.
         */
        public static final int promo_av_desc = 0x7f12048c;
        public static final int promo_av_title = 0x7f12048d;
        public static final int promo_install_action = 0x7f12048e;
        public static final int promo_open_action = 0x7f12048f;
        public static final int promo_optimizer_desc = 0x7f120490;
        public static final int promo_optimizer_title = 0x7f120491;
        public static final int promo_pwm_desc = 0x7f120492;
        public static final int promo_pwm_title = 0x7f120493;
        public static final int promo_qr_desc = 0x7f120494;
        public static final int promo_qr_title = 0x7f120495;
        public static final int promo_vpn_desc = 0x7f120496;
        public static final int promo_vpn_title = 0x7f120497;
        /**
         * The rateMeDialog_content_ entries give one text per triggering event, seven of them, at
         * 0x4ac to 0x4b2. The dialog caller picks the one that matches the event.
         */
        public static final int rateMeDialog_content_appUnlockAttemptsExceded = 0x7f1204ac;
        public static final int rateMeDialog_content_deviceScanned = 0x7f1204ad;
        public static final int rateMeDialog_content_emailSentToBreachedContact = 0x7f1204ae;
        public static final int rateMeDialog_content_issuesRemoved = 0x7f1204af;
        public static final int rateMeDialog_content_phoneUnlocked = 0x7f1204b0;
        public static final int rateMeDialog_content_scheduledScanWasActivated = 0x7f1204b1;
        public static final int rateMeDialog_content_yellOrLocateTriggered = 0x7f1204b2;
        public static final int rateMeDialog_possitiveBtn = 0x7f1204b3;
        public static final int rateMeDialog_title = 0x7f1204b4;
        public static final int recommended_app_prevent_install_or_uninstall = 0x7f1204ba;
        public static final int recommended_app_prevent_uninstall = 0x7f1204bb;
        public static final int recommended_app_prevent_uninstall_or_settings_change = 0x7f1204bc;
        /**
         * The recover_pin entries split into via_email, at 0x4bd to 0x4c0, and via_pass, at 0x4c1
         * to 0x4c6. The two recovery paths use separate error texts, such as
         * recover_pin_via_email_screen_wrong_reset_code and
         * recover_pin_via_pass_screen_wrong_pass.
         */
        public static final int recover_pin_via_email_screen_reset_code_expired = 0x7f1204bd;
        public static final int recover_pin_via_email_screen_title = 0x7f1204be;
        public static final int recover_pin_via_email_screen_unlock_failed = 0x7f1204bf;
        public static final int recover_pin_via_email_screen_wrong_reset_code = 0x7f1204c0;
        public static final int recover_pin_via_pass_screen_desc = 0x7f1204c1;
        public static final int recover_pin_via_pass_screen_link_forgot_pass = 0x7f1204c2;
        public static final int recover_pin_via_pass_screen_link_send_code = 0x7f1204c3;
        public static final int recover_pin_via_pass_screen_title_enter_pass = 0x7f1204c4;
        public static final int recover_pin_via_pass_screen_title_forgot_pass = 0x7f1204c5;
        public static final int recover_pin_via_pass_screen_wrong_pass = 0x7f1204c6;
        /**
         * Five refresh states, fail, in_progress, inactive, no_network and success, have
         * consecutive IDs from 0x4c7 to 0x4cb. A status view maps its state to one of them.
         */
        public static final int refresh_fail = 0x7f1204c7;
        public static final int refresh_in_progress = 0x7f1204c8;
        public static final int refresh_inactive = 0x7f1204c9;
        public static final int refresh_no_network = 0x7f1204ca;
        public static final int refresh_success = 0x7f1204cb;
        public static final int register = 0x7f1204cc;
        public static final int registration_confirm_password = 0x7f1204cd;
        public static final int registration_dev_admin_dialog_msg = 0x7f1204ce;
        public static final int registration_dev_admin_enable_msg = 0x7f1204cf;
        public static final int registration_dev_admin_remote_lock = 0x7f1204d0;
        public static final int registration_dev_admin_remote_wipe = 0x7f1204d1;
        public static final int registration_dev_admin_uninstallation_prevention = 0x7f1204d2;
        public static final int registration_email = 0x7f1204d3;
        public static final int registration_eula_description = 0x7f1204d4;
        public static final int registration_eula_link = 0x7f1204d5;
        public static final int registration_forgot_password = 0x7f1204d6;
        public static final int registration_fullname = 0x7f1204d7;
        public static final int registration_invalid_character = 0x7f1204d8;
        public static final int registration_invalid_email_format = 0x7f1204d9;
        public static final int registration_password = 0x7f1204da;
        /**
         * registration_password_max and registration_password_min only name messages. The actual
         * length limits are checked elsewhere, so changing a limit does not change these texts.
         */
        public static final int registration_password_max = 0x7f1204db;
        public static final int registration_password_min = 0x7f1204dc;
        public static final int registration_password_mismatch = 0x7f1204dd;
        public static final int request_login_notif_content = 0x7f1204e1;
        public static final int request_login_notif_title = 0x7f1204e2;
        public static final int resend_otp_code = 0x7f1204e4;
        /**
         * The scan_ and scheduled_scan_ entries run from 0x4f7 to 0x504, with 0x4fc skipped.
         */
        public static final int scan_apps = 0x7f1204f7;
        public static final int scan_external_storage_settings = 0x7f1204f8;
        public static final int scan_files = 0x7f1204f9;
        public static final int scan_now = 0x7f1204fa;
        public static final int scan_now_question = 0x7f1204fb;
        public static final int scan_schedule_notification = 0x7f1204fd;
        public static final int scan_scheduler = 0x7f1204fe;
        public static final int scanning_notifications_settings = 0x7f1204ff;
        public static final int scanning_options_settings = 0x7f120500;
        public static final int schedule_scan = 0x7f120501;
        public static final int scheduled_scan_progress_text = 0x7f120502;
        public static final int scheduled_scan_progress_title = 0x7f120503;
        public static final int scheduled_scan_stopped_toast = 0x7f120504;
        public static final int search_menu_title = 0x7f120506;
        public static final int seconds = 0x7f120508;
        /**
         * The secure_browsing_ entries run from 0x509 to 0x51a. Several have both a plain and a
         * setting_screen variant, such as secure_browsing_off_desc and
         * secure_browsing_off_setting_screen_desc, which are separate IDs.
         */
        public static final int secure_browsing_accessibility_service_title = 0x7f120509;
        public static final int secure_browsing_btn_disable = 0x7f12050a;
        public static final int secure_browsing_btn_enable = 0x7f12050b;
        public static final int secure_browsing_enabled = 0x7f12050c;
        public static final int secure_browsing_no_javascript = 0x7f12050d;
        public static final int secure_browsing_off_desc = 0x7f12050e;
        public static final int secure_browsing_off_setting_screen_desc = 0x7f12050f;
        public static final int secure_browsing_on_desc = 0x7f120510;
        public static final int secure_browsing_on_setting_screen_desc = 0x7f120511;
        public static final int secure_browsing_request_perm_btn_enable = 0x7f120512;
        public static final int secure_browsing_request_perm_checkbox_text = 0x7f120513;
        public static final int secure_browsing_request_perm_title = 0x7f120514;
        public static final int secure_browsing_request_perm_warning = 0x7f120515;
        public static final int secure_browsing_screen_btn_enable = 0x7f120516;
        public static final int secure_browsing_setting_off = 0x7f120517;
        public static final int secure_browsing_setting_on = 0x7f120518;
        public static final int secure_browsing_setting_title = 0x7f120519;
        public static final int secure_browsing_title = 0x7f12051a;
        public static final int security_settings = 0x7f12051d;
        public static final int see_history = 0x7f120524;
        public static final int select_your_language = 0x7f12052e;
        /**
         * The settings_screen entries include change_pass and change_pin each with a _successful
         * follow-up, at 0x53a to 0x53d. A change flow reads the second ID after it succeeds.
         */
        public static final int settings_screen_option_change_pass = 0x7f12053a;
        public static final int settings_screen_option_change_pass_successful = 0x7f12053b;
        public static final int settings_screen_option_change_pin = 0x7f12053c;
        public static final int settings_screen_option_change_pin_successful = 0x7f12053d;
        public static final int settings_screen_status_disabled = 0x7f12053e;
        public static final int settings_screen_status_enabled = 0x7f12053f;
        public static final int settings_screen_title = 0x7f120540;
        public static final int setup_device_admin_screen_button = 0x7f120541;
        public static final int setup_device_admin_screen_desc = 0x7f120542;
        public static final int setup_device_admin_screen_note = 0x7f120543;
        public static final int setup_device_admin_screen_title = 0x7f120544;
        public static final int setup_pin_completed_screen_button = 0x7f120546;
        public static final int setup_pin_completed_screen_desc_content = 0x7f120547;
        public static final int setup_pin_completed_screen_desc_title = 0x7f120548;
        public static final int setup_pin_completed_screen_title = 0x7f120549;
        /**
         * The setup_pin_screen min and max length messages, 0x54e and 0x54d, and the
         * setup_recovery_pass ones, 0x555 and 0x554, only label the limits. The numbers themselves
         * are enforced outside this class.
         */
        public static final int setup_pin_screen_edittext_hint = 0x7f12054a;
        public static final int setup_pin_screen_error_numeric = 0x7f12054b;
        public static final int setup_pin_screen_hide_pin = 0x7f12054c;
        public static final int setup_pin_screen_max_pin_length = 0x7f12054d;
        public static final int setup_pin_screen_min_pin_length = 0x7f12054e;
        public static final int setup_pin_screen_show_pin = 0x7f12054f;
        public static final int setup_pin_screen_title = 0x7f120550;
        public static final int setup_recovery_pass_screen_desc = 0x7f120551;
        public static final int setup_recovery_pass_screen_edittext_hint = 0x7f120552;
        public static final int setup_recovery_pass_screen_hide_password = 0x7f120553;
        public static final int setup_recovery_pass_screen_max_pass_length = 0x7f120554;
        public static final int setup_recovery_pass_screen_min_pass_length = 0x7f120555;
        public static final int setup_recovery_pass_screen_show_password = 0x7f120556;
        public static final int setup_recovery_pass_screen_title = 0x7f120557;
        /**
         * The share_ entries give six features, antitheft, antivirus, applock, blacklist,
         * idsafeguard and secure_browsing, one fb_gp and one twitter text each, 12 IDs.
         * share_button_title and the two share_dialog entries break the run between blacklist and
         * idsafeguard.
         */
        public static final int share_antitheft_fb_gp = 0x7f12055a;
        public static final int share_antitheft_twitter = 0x7f12055b;
        public static final int share_antivirus_fb_gp = 0x7f12055c;
        public static final int share_antivirus_twitter = 0x7f12055d;
        public static final int share_applock_fb_gp = 0x7f12055e;
        public static final int share_applock_twitter = 0x7f12055f;
        public static final int share_blacklist_fb_gp = 0x7f120560;
        public static final int share_blacklist_twitter = 0x7f120561;
        public static final int share_button_title = 0x7f120562;
        public static final int share_dialog_details = 0x7f120563;
        public static final int share_dialog_title = 0x7f120564;
        public static final int share_idsafeguard_fb_gp = 0x7f120565;
        public static final int share_idsafeguard_twitter = 0x7f120566;
        public static final int share_secure_browsing_fb_gp = 0x7f120567;
        public static final int share_secure_browsing_twitter = 0x7f120568;
        public static final int sign_in = 0x7f12056a;
        public static final int sign_title = 0x7f12056b;
        public static final int skip = 0x7f12056c;
        /**
         * The stagefright_ entries give a dialog action, desc and title, plus a notification desc
         * and title, at 0x574 to 0x578.
         */
        public static final int stagefright_dialog_action = 0x7f120574;
        public static final int stagefright_dialog_desc = 0x7f120575;
        public static final int stagefright_dialog_title = 0x7f120576;
        public static final int stagefright_notif_desc = 0x7f120577;
        public static final int stagefright_notif_title = 0x7f120578;
        public static final int status_bar_notification_info_overflow = 0x7f12057b;
        public static final int stopping_scan = 0x7f12057c;
        public static final int summary_collapsed_preference_list = 0x7f120587;
        public static final int support_url = 0x7f120588;
        public static final int tap_for_results = 0x7f12058b;
        public static final int tap_to_activate = 0x7f12058e;
        public static final int time_remaining_message = 0x7f120592;
        public static final int toast_old_support = 0x7f12059a;
        public static final int toast_old_support_server_error = 0x7f12059b;
        /**
         * The four txt_otp_error_ entries, empty, expired, retries_exceeded and wrong, sit at
         * 0x5a1 to 0x5a4. Calling code maps each failure case to one of them.
         */
        public static final int txt_otp_error_empty_code = 0x7f1205a1;
        public static final int txt_otp_error_expired_code = 0x7f1205a2;
        public static final int txt_otp_error_retries_exceeded = 0x7f1205a3;
        public static final int txt_otp_error_wrong_code = 0x7f1205a4;
        public static final int txt_otp_generic_message = 0x7f1205a5;
        public static final int txt_otp_hint = 0x7f1205a6;
        public static final int txt_otp_title = 0x7f1205a7;
        public static final int txt_otp_trust_device = 0x7f1205a8;
        public static final int unknown_number = 0x7f1205aa;
        public static final int update_notification_default_message = 0x7f1205b0;
        public static final int update_notification_default_title = 0x7f1205b1;
        public static final int upgrade_to_pro_url = 0x7f1205b2;
        public static final int upload_photo = 0x7f1205b3;
        public static final int user_profile_first_name_empty = 0x7f1205b6;
        public static final int user_profile_last_name_empty = 0x7f1205b7;
        /**
         * v7_preference_off and v7_preference_on, at 0x5ba and 0x5bb, are separate from Off and On
         * at 0x88 and 0x89.
         */
        public static final int v7_preference_off = 0x7f1205ba;
        public static final int v7_preference_on = 0x7f1205bb;
        /**
         * The vdfupdate_ entries cover buttons, check progress, results and status, at 0x5be to
         * 0x5ca. vdfupdate_status_message and vdfupdate_status_next_update are separate texts a
         * status view reads one by one.
         */
        public static final int vdfupdate_button_cancel = 0x7f1205be;
        public static final int vdfupdate_button_update_now = 0x7f1205bf;
        public static final int vdfupdate_button_upgrade = 0x7f1205c0;
        public static final int vdfupdate_checking = 0x7f1205c1;
        public static final int vdfupdate_checking_vdf_now = 0x7f1205c2;
        public static final int vdfupdate_failed = 0x7f1205c3;
        public static final int vdfupdate_message_none = 0x7f1205c4;
        public static final int vdfupdate_mintime_free = 0x7f1205c5;
        public static final int vdfupdate_no_updates = 0x7f1205c6;
        public static final int vdfupdate_status_message = 0x7f1205c7;
        public static final int vdfupdate_status_next_update = 0x7f1205c8;
        public static final int vdfupdate_updated_successfully = 0x7f1205c9;
        public static final int vdfupdate_upgrade_desc = 0x7f1205ca;
        public static final int view = 0x7f1205d4;
        /**
         * The eleven web_error_ entries run from 0x5d9 to 0x5e3 in steps of one. Translating a
         * server error into one of them happens in calling code, since this class holds only the
         * IDs.
         */
        public static final int web_error_disabled_account = 0x7f1205d9;
        public static final int web_error_existing_account = 0x7f1205da;
        public static final int web_error_invalid_device = 0x7f1205db;
        public static final int web_error_invalid_request = 0x7f1205dc;
        public static final int web_error_login_invalid_password = 0x7f1205dd;
        public static final int web_error_max_device = 0x7f1205de;
        public static final int web_error_no_command = 0x7f1205df;
        public static final int web_error_reg_device_incompatible = 0x7f1205e0;
        public static final int web_error_reg_fail = 0x7f1205e1;
        public static final int web_error_unknown_error = 0x7f1205e2;
        public static final int web_error_unlinked = 0x7f1205e3;
        public static final int welcome_description = 0x7f1205e6;
        public static final int welcome_more = 0x7f1205e7;
        public static final int welcome_user = 0x7f1205e9;
        /**
         * which_days_scan at 0x7f1205eb is the highest value here, with a low part of 1515. With
         * 863 fields spread over 0 to 1515, about 650 values in that span have no field in this
         * class.
         */
        public static final int what_hour_scan = 0x7f1205ea;
        public static final int which_days_scan = 0x7f1205eb;

        /**
         * A private constructor with no body keeps the class from being instantiated from outside.
         * Together with final, it means only the static constants are ever used.
         */
        private R$string() {
        }
    }
