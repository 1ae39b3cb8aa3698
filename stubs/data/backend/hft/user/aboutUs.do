{"retcode":"0000","retmsg":"成功","retdata":{"content":"本应用提供公交卡余额查询、手机在线充值、充值网点查询等服务。"}}
