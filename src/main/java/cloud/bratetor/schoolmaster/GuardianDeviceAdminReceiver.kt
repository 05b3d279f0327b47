package cloud.bratetor.schoolmaster

import android.app.admin.DeviceAdminReceiver

/** The device admin component that device-owner calls name. */
class GuardianDeviceAdminReceiver : DeviceAdminReceiver()
