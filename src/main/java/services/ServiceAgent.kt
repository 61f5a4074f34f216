package services

/** [service.ServiceManager] under the name the agents look it up by. */
typealias ServiceAgent = service.ServiceManager
