package uts.sdk.modules

import com.alibaba.fastjson.JSONObject
import io.dcloud.uts.HostActivity
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback
import org.robolectric.Robolectric

/** Opens the host's activity, as the app host does before it calls a module. */
fun startHost(): HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

/** A script callback that keeps what it receives. */
fun recorder(into: MutableList<Any?>) = UTSCallback { into.add(it.firstOrNull()) }

/** What the script side reads of a callback's value. */
fun fields(value: Any?): JSONObject = JSONObject.parseObject(JSON.stringify(value))
