{"retcode":"0000","retmsg":"成功","retdata":{"qaForHFTTitle":"卡片问题","qaForAppTitle":"手机问题",
 "questionsAndAnswers":[{"id":"1","question":"卡片余额上限是多少？","answer":"卡内余额不超过1000元。","addtime":"2026-01-01"},
                        {"id":"2","question":"卡片丢失怎么办？","answer":"记名卡可到服务中心挂失。","addtime":"2026-01-01"}],
 "qaForApp":[{"id":"3","question":"哪些手机可以充值？","answer":"支持NFC的手机，见支持机型。","addtime":"2026-01-01"}]}}
