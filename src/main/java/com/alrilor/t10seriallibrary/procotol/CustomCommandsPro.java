/*
 * Sends a raw command string by splitting it into a four-character code and a parameter tail, with
 * the usual connection check.
 */
package com.alrilor.t10seriallibrary.procotol;

import com.alrilor.t10seriallibrary.DeviceManager;

/************************
 *
 * 功能介绍：自定义指令工具类
 */

public class CustomCommandsPro {

  /**
   * 用户自定义指令：前4位为指令码，其余为参数
   **/
  public String sendCustomCommands(String command) {
    return sendCustomCommands(command, 5);
  }

  public String sendCustomCommands(String command, int time) {
      if (!DeviceManager.getStore().isConnected()) {
          return "{\"com\":\"0XC009\",\"para\":\"\"}";
      }

      // For example, "0F10" splits into the code "0F10" and an empty tail. A command shorter than
      // 4 chars throws StringIndexOutOfBoundsException.
      return DeviceManager.getStore().sendCommand(command.substring(0, 4), command.substring(4), time);
  }
}
