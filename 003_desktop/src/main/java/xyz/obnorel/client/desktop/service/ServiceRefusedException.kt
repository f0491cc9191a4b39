package xyz.obnorel.client.desktop.service

/** Служба есть, но работать с ней не пустила. */
class ServiceRefusedException(message: String) : IllegalStateException(message)
