@file:JvmName("HengjianApiContractKt")

package cn.daltelix.hengjian.android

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
