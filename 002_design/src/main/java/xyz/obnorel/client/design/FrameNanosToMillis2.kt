package xyz.obnorel.client.design
