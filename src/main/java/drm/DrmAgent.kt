package drm

import com.netflix.mediaclient.service.Agent

/** The DRM agent's type, under which the registry finds it. */
interface DrmAgent : Agent
