package cn.daltelix.hengjian.android

/**
 * Shared API contract: base URL, version headers and route names used by the Android client.
 */
object HengjianApiContract {
    /**
     * No trailing slash here and every route starts with "/", so joining the two gives exactly one
     * slash.
     */
    const val ProductionBaseUrl = "https://agent.example"
    const val ApiVersionHeader = "X-Hengjian-API-Version"
    const val SseVersionHeader = "X-Hengjian-SSE-Version"
    /**
     * Each version is its own value, so changing the API version leaves the SSE version alone, and
     * the reverse.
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
         * The id is inserted as-is, e.g. feedback("m1") gives "/api/messages/m1/feedback";
         * renaming Messages moves this route too.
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
         * Same string as List, so the two are told apart only by how the request is made.
         */
        const val Upload = "/api/materials"
    }

    object Memory {
        const val Memories = "/api/memories"
        const val Governance = "/api/memory/governance"
        const val ContextPreview = "/api/memory/context-preview"
        const val Candidates = "/api/memory-candidates"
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
        fun attachment(attachmentId: String): String = "/api/email/attachments/$attachmentId/download"
    }

    object Improvement {
        const val List = "/api/improvements"
        /**
         * Both builders derive from List, so changing List moves status and rollback along with
         * it.
         */
        fun status(improvementId: String): String = "$List/$improvementId/status"
        fun rollback(improvementId: String): String = "$List/$improvementId/rollback"
    }

    object Mobile {
        const val Notifications = "/api/mobile/notifications"
    }
}
