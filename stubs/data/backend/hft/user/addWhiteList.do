{"retcode":"0","retmsg":"成功"}
