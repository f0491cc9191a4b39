package xyz.obnorel.client.desktop
