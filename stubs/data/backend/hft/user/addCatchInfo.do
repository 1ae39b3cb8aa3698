{"retcode":"0000","retmsg":"成功"}
