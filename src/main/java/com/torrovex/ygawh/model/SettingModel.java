package com.torrovex.ygawh.model;

/**
 * 配置信息
 */
public class SettingModel {
}
