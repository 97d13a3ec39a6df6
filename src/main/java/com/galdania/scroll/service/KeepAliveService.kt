/*
 * Keeps the app's process alive as a foreground service with a minimal, ongoing notification.
 * Callers use the companion start and stop methods. On API 31+, start first checks whether the app
 * counts as foreground and quietly returns if it does not; otherwise it asks the system to start
 * the service and logs any exception. Each onStartCommand builds the channel and notification and
 * promotes the service with startForeground, passing the special-use type on API 34+. It returns
 * START_STICKY so the system may recreate the service after killing it.
 */
package com.galdania.scroll.service

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.galdania.scroll.R
import com.galdania.scroll.common.utils.LogUtil

/**
 * 前台服务 用于保持应用后台运行
 */
class KeepAliveService : Service() {

    companion object {
        private const val CHANNEL_ID = "keep_alive_channel"
        private const val CHANNEL_NAME = "后台服务"
        private const val NOTIFICATION_ID = 1001
        
        /**
         * 启动前台服务
         * Android 12+ (API 31+): 只有在应用在前台或有前台Activity时才能启动
         */
        fun start(context: Context) {
            // Android 12+ (API 31+): 检查应用是否在前台
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 the system refuses foreground-service starts from the background, so
                // this check runs first; a missing ActivityManager counts as not foreground.
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                // The app counts as foreground if any app task exists, or if the process named
                // after the package reports IMPORTANCE_FOREGROUND; a null process list yields
                // false.
                val isInForeground = am?.let {
                    // 检查应用是否在前台：appTasks不为空或者runningAppProcesses中有我们的进程
                    it.appTasks.isNotEmpty() || 
                    it.runningAppProcesses?.any { process ->
                        process.processName == context.packageName && 
                        process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    } == true
                } ?: false
                
                if (!isInForeground) {
                    LogUtil.d("KeepAliveService", "应用不在前台，跳过启动前台服务")
                    return
                }
            }
            
            try {
                val intent = Intent(context, KeepAliveService::class.java)
                // startForegroundService obliges the service to call startForeground shortly
                // afterwards, which onStartCommand does on every start.
                context.startForegroundService(intent)
            } catch (e: Exception) {
                LogUtil.e("KeepAliveService", "启动前台服务失败: ${e.message}")
            }
        }
        
        /**
         * 停止前台服务
         */
        fun stop(context: Context) {
            // If the service is not running, stopService simply returns false.
            context.stopService(Intent(context, KeepAliveService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Android 14+ (API 34) 使用前台服务类型 specialUse
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // The special-use type must match the type declared for this service, or
                // startForeground throws; that exception is caught and only logged, leaving the
                // service running without foreground status.
                startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } catch (e: Exception) {
                LogUtil.e("KeepAliveService", "启动前台服务失败: ${e.message}")
            }
        } else {
            try {
                startForeground(NOTIFICATION_ID, createNotification())
            } catch (e: Exception) {
                LogUtil.e("KeepAliveService", "启动前台服务失败: ${e.message}")
            }
        }
        
        // 返回 START_STICKY 确保服务被系统杀死后会自动重启
        return START_STICKY
    }

    /**
     * Runs on every start command; registering an existing channel ID again does not create a
     * duplicate channel.
     */
    private fun createNotification(): Notification {
        createNotificationChannel()
        
            return NotificationCompat.Builder(this, CHANNEL_ID).apply {
                setContentTitle("应用运行中")
                setContentText("点击返回应用")
            setSmallIcon(R.mipmap.ic_launcher)
            priority = NotificationCompat.PRIORITY_MIN
            // An ongoing notification cannot be swiped away while the service holds it.
            setOngoing(true)
        }.build()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_MIN // 最低重要性，不打扰用户
        ).apply {
            description = "保持应用后台运行"
            setShowBadge(false) // 不显示角标
        }
        
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }
}
