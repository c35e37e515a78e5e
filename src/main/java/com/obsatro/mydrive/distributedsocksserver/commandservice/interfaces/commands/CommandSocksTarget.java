package com.obsatro.mydrive.distributedsocksserver.commandservice.interfaces.commands;

/**
 * The side a command is for: the SOCKS service on the phone, or the SOCKS proxy on the head unit.
 */
public enum CommandSocksTarget {
    SERVICE, PROXY
}
