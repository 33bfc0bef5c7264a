/*
 * Collects the server base URL, the API and stream version header names and values, and every
 * route path in one place, so request code builds URLs from shared constants. Nested objects group
 * the routes by feature area. Plain paths are compile-time constants. The helper functions put an
 * identifier into a path template exactly as given. The top-level rules list then sets out, for
 * each data area, what the phone may cache locally and what must stay with the server.
 */
@file:JvmName("HengjianApiContractKt")

package cn.daltelix.hengjian.android

/**
 * Shared API contract: base URL, version headers and route names used by the Android client.
 */
object HengjianApiContract {
    /**
     * The base URL has no trailing slash and every route begins with "/", so joining them gives a
     * single slash.
     */
    const val ProductionBaseUrl = "https://agent.example"
    const val ApiVersionHeader = "X-Hengjian-API-Version"
    const val SseVersionHeader = "X-Hengjian-SSE-Version"
    /**
     * The API and stream versions are separate values, both "1" here, so each can change without
     * the other.
     */
    const val ApiVersion = "1"
    const val SseVersion = "1"

    object Auth {
        const val Status = "/api/auth/status"
        const val Login = "/api/auth/login"
        const val Logout = "/api/auth/logout"
        const val Sessions = "/api/auth/sessions"
    }

    object Capability {
        const val Version = "/api/version"
        const val Health = "/api/health"
        const val Capabilities = "/api/capabilities"
        const val Monitoring = "/api/monitoring/status"
        const val LocalCorpusStatus = "/api/local-corpus/status"
    }

    object Chat {
        const val Conversations = "/api/conversations"
        const val Messages = "/api/messages"
        const val Send = "/api/chat"
        const val Stream = "/api/chat/stream"
        const val SendWithFile = "/api/chat-with-file"
        const val SendWithFileStream = "/api/chat-with-file/stream"
        /**
         * Built on Messages so the prefix stays in step: feedback("m1") gives
         * "/api/messages/m1/feedback".
         */
        fun feedback(messageId: String): String = "$Messages/$messageId/feedback"
    }

    object Artifacts {
        fun download(artifactId: String): String = "/api/artifacts/$artifactId/download"
    }

    object Materials {
        const val List = "/api/materials"
        const val Search = "/api/materials/search"
        /**
         * Upload and List share the same path string, so the caller's request decides which action
         * takes place.
         */
        const val Upload = "/api/materials"
    }

    object Memory {
        const val Memories = "/api/memories"
        const val Governance = "/api/memory/governance"
        const val ContextPreview = "/api/memory/context-preview"
        const val Candidates = "/api/memory-candidates"
        /**
         * candidateStatus("c7") gives "/api/memory-candidates/c7/status", reusing the Candidates
         * prefix.
         */
        fun candidateStatus(candidateId: String): String = "$Candidates/$candidateId/status"
    }

    object Work {
        const val Projects = "/api/projects"
        const val Tasks = "/api/tasks"
        const val Reminders = "/api/reminders"
        const val Schedules = "/api/schedules"
    }

    object Runs {
        const val List = "/api/runs"
    }

    object Email {
        fun message(emailId: String): String = "/api/email/messages/$emailId"
        /**
         * Attachment downloads are addressed by attachment ID alone under their own prefix, not
         * nested under a message path.
         */
        fun attachment(attachmentId: String): String = "/api/email/attachments/$attachmentId/download"
    }

    object Improvement {
        const val List = "/api/improvements"
        /**
         * status("i3") gives "/api/improvements/i3/status", and rollback builds on the same List
         * prefix.
         */
        fun status(improvementId: String): String = "$List/$improvementId/status"
        fun rollback(improvementId: String): String = "$List/$improvementId/rollback"
    }

    object Mobile {
        const val Notifications = "/api/mobile/notifications"
    }
}

/** Rules for what the mobile client may keep locally and what must stay with the server. */
val HengjianMobileSyncRules = listOf(
    MobileSyncRule(
        domain = "长期记忆",
        desktopContract = "P57 /api/memories 与 /api/memory-candidates",
        mobileCache = "只缓存列表与审核草稿；确认/拒绝必须回写服务端",
        offlineBoundary = "不得在手机端建立第二套长期记忆库或自动晋升记忆",
    ),
    MobileSyncRule(
        domain = "工作任务",
        desktopContract = "P57 /api/projects /api/tasks /api/reminders",
        mobileCache = "允许离线创建草稿，联网后提交为服务端任务",
        offlineBoundary = "不得把本地 Room 任务当成最终任务状态",
    ),
    MobileSyncRule(
        domain = "资料与 RAG",
        desktopContract = "P57 materials/RAG 索引与桌面本地连接器",
        mobileCache = "只保存用户选中的待上传 URI 与上传进度",
        offlineBoundary = "不得全盘扫描手机或复制 D/E/桌面原始素材到手机",
    ),
    MobileSyncRule(
        domain = "模型和工具",
        desktopContract = "P57 模型网关、LangGraph、工具权限与审计日志",
        mobileCache = "只展示能力状态和调用结果",
        offlineBoundary = "不得把模型 API Key 放入 APK 或本地配置",
    ),
)
