package woyou.aidlservice.jiuiv5;

interface ITax {
}
