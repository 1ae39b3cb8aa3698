{"retcode":"0000","retmsg":"成功","retdata":{"informations":[
 {"info_type":"1","title":"新版卡片上线","updatetime":"2026-12-01","picture":"${base}/hft/img/ad1.png","content_link":"${base}/hft/page/news0.html"},
 {"info_type":"1","title":"春节期间充值网点营业时间调整","updatetime":"2026-12-05","picture":"${base}/hft/img/ad2.png","content_link":"${base}/hft/page/news1.html"},
 {"info_type":"1","title":"地铁线路刷卡优惠延续","updatetime":"2026-12-10","picture":"${base}/hft/img/ad1.png","content_link":"${base}/hft/page/news2.html"}
]}}
