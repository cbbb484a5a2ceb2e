package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** One visit to ONE UPS system (one tracking tab / one Word report). */
@Serializable
data class Visit(
    val id: String,                      // UUID — the app's identity key (survives renames/moves)
    val unitId: String,
    val jobNumber: String,
    val contractNumber: String,
    val jobSummary: String,
    val startedAt: String,
    val finishedAt: String,
    val engineers: List<String> = emptyList(),
    val manager: String,
    val laborHours: List<LaborHours> = emptyList(), // who worked how long (drives timekeeping/invoice)
    val site: Site,
    val unit: UpsUnit,
    val previousActionRequired: String,
    val serviceNotes: ServiceNotes,
    val customerRecommendations: String,
    val actionRequired: String,
    val estimatedRuntime: String,
    val runtimeSource: String,
    val headerFlags: Map<String, String> = emptyMap(), // settings-page checkboxes (e.g. "Status UPS → Bypass")
    val parameters: Map<String, String> = emptyMap(),  // parameter data, keyed by parameter key
    val parameterLabels: Map<String, String> = emptyMap(), // user-visible row label, e.g. "Float voltage"
    val parameterSources: Map<String, String> = emptyMap(), // where a saved value came from
    val notTested: String = "",          // parameter-table "NOT T" checkbox state (X or blank)
    val legacyParameterTableXml: String = "", // old single-table raw XML used before PDU tabs
    val parameterTablesXml: List<String> = emptyList(), // PDU-tab parameter table(s)
    val notesAuto: Boolean = true,       // AI/auto note filter active
    val notesTyped: Set<String> = emptySet(),   // note keys the user typed themselves
    // note key → file stem of that note's latest saved/imported document.
    val notesWritten: Map<String, String> = emptyMap(),
    val completed: Boolean = false,
    val aiInstructions: String = "",           // user's change instruction for the AI (panel-driven)
    // The exact instruction the LAST "Fill with ✦" actually sent to the AI.
    val aiInstructionsSent: String = "",
    // When that send happened (formatted text like "08/21/2026 11:50").
    val aiInstructionsSentAt: String = "",
    // Debug: the EXACT user text the LAST AI fill returned (all sections).
    val aiInstructionsResult: String = "",
    // Debug: the "five-year history" chart file names attached to the last AI fill.
    val aiChartSent: String = "",
    // Free-text notes the engineer dictated on the site-visit page, keyed by section.
    val sectionIssues: Map<String, String> = emptyMap(),
    // Date Generex data was last pulled into this visit, formatted for display. Blank until the first pull.
    val generexPulledAt: String = "",
    // The readings from the site-visit Generex panel.
    val generexCapture: GenerexCapture = GenerexCapture(),
    val generexCheck: GenerexCheckRecord = GenerexCheckRecord(),
    // The Site Visit checklist page's notes + priority, keyed by item id.
    val checklist: List<ChecklistEntry> = emptyList(),
    // Battery String Testing results.
    val stringTests: List<StringTest> = emptyList(),
    val removedStrings: List<RemovedString> = emptyList(),
    val batteryTest: BatteryTestRecord = BatteryTestRecord(),
    // The IBEX image schedule's captured screenshots.
    val ibexImageFiles: List<String> = emptyList(),
    // The Dropbox folder this visit lives at. Blank until a folder is first picked.
    val dropboxSourcePath: String = "",
    // Local path of the saved work order.
    val workOrderPath: String = "",
    // When work-order input happened (display text).
    val workOrderAt: String = "",
    // The Dropbox folder the report is uploaded to.
    val dropboxReportPath: String = "",
    // When the report was last uploaded to Dropbox.
    val dropboxUploadedAt: String = "",
    // When the client report was issued; "" until then.
    val issuedAt: String = "",
    // Report's highest committed revision number (0 = Revision 0, the delivered report).
    val revision: Int = 0,
    val revisionNote: String = "",    // human label + reason for the current revision; "" = none
    // Fingerprint of the last successful hours mail send.
    val hoursSentKey: String = "",
    val hoursSentAt: String = "",     // when that send happened (display text)
    val hoursSentPath: String = "",   // local copy of the exact xlsx that was sent
    val hoursProblem: String = "",   // last send failure, shown when opening the hours line
    // Which report folder this visit lives in (a tab label), and the user's move history.
    val reportFolder: String = "",
    val reportMoves: List<ReportMove> = emptyList(),
    val officeSent: OfficeSent? = null,   // latest office-send mark
    // The report's marks from BEFORE the current revision.
    val previousMarks: PreviousMarks? = null,
    // Layout of the client report, stamped at issue and at generation.
    val issuedLayout: LayoutStamp? = null,
    val generatedLayout: LayoutStamp? = null,
    val photos: List<Photo> = emptyList(),
    // Image ids the engineer deleted; the rebuild drops these.
    val deletedPhotoIds: List<String> = emptyList(),
    val findings: List<Finding> = emptyList(),
    val decibelLevel: String = "",       // site decibel reading
    val roomTemperatureC: Double? = null, // site room temperature (°C) as measured this visit
    val memo: String = "",               // Site Visit page: "Memo for next visit"
    val trackChanges: Boolean = false,
    // When on, a gap note's "Outlook" text is also exported into the client report.
    val outlookInReport: Boolean = false,
    val checklistAllNormal: Boolean = false,
    val signature: Signature = Signature(),
    val carriedOverFromVisitId: String = "",
    val carriedOverFromDate: String = "",
    val suggestions: List<Suggestion> = emptyList(),
    val stateOfHealth: Map<String, Double> = emptyMap(), // bank metric → state-of-health %
    // The pre-issue review of a client report.
    val aiReview: AiReview? = null,
    val pdus: List<PduSection> = emptyList(),   // per-PDU readings + banks (Site Visit tabs)
)
